/*
 * Checks X.509 certificates against an issuer certificate and against a CRL, using Bouncy Castle
 * for parsing. VerifyCert loads both inputs through CERT_INFO and rejects a pair whose signature
 * algorithm OIDs differ. It then takes one of two paths. For the SM2 OID it rebuilds both
 * certificates as ASN.1 structures and checks the issuer name, the validity dates and the raw SM2
 * signature through the project's own verifier. Other algorithms go through the JCA checkValidity
 * and verify calls with the issuer's public key. Results come back as integer codes, and parse,
 * date and signature failures are raised as CrypException.
 */
package ccit.security.bssp.base;

import ccit.security.bssp.bean.CERT_INFO;
import ccit.security.bssp.ex.CCITSecurityException;
import ccit.security.bssp.ex.CrypException;
import ccit.security.bssp.sm2.SM2SignatureDer;
import ccit.security.bssp.sm2.Signature;
import ccit.security.bssp.util.Constants;
import ccit.security.bssp.util.DERToObj;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Has no fields. Only VerifyCert needs an instance; the CRL check and the SM2 helpers are static.
 */
public class CertParseBase {
    /**
     * 证书验证
     * @throws CrypException
     */
    @SuppressWarnings("unchecked")
	public  int VerifyCert(byte[] certToBeCheck, byte[] rootCert) throws CrypException {

        // Returns 0 when the certificate passes. It returns 1 when the algorithm OIDs, the SM2
        // issuer name or the SM2 signature do not match, and 6 only when no issuer certificate
        // object is left at the end. Every other failure, including an expired or not-yet-valid
        // certificate, is thrown as CrypException with the same code and a message naming the
        // cause.
        PublicKey k = null;
        // singlecert records that rootCert parsed as one certificate, and p7list that it parsed as
        // a PKCS#7 bundle; the bundle branches below run only while singlecert is false.
        boolean singlecert = false;
        boolean p7list = false;

        try {
            X509Certificate rcertobj = null;
            ByteArrayInputStream bIn = null;

            X509Certificate certobj = null;
            // Factory bound to a fresh Bouncy Castle provider instance, used only to decode
            // certificates taken out of a bundle.
            CertificateFactory fact = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());

            try {
                // Both inputs must decode through CERT_INFO. Any exception becomes a CrypException
                // carrying the underlying message, and the two messages differ only in that text.
                CERT_INFO ci = new CERT_INFO(certToBeCheck);
                certobj = ci.getX509();
            } catch (Exception e) {
                throw new CrypException(-2147450875, "Certificate verify failed!" + e.getMessage());
            }

            try {
                CERT_INFO ci = new CERT_INFO(rootCert);
                rcertobj = ci.getX509();
                singlecert = true;
            } catch (Exception e) {
                throw new CrypException(-2147450875, "Certificate verify failed!" + e.getMessage());
            }
            //国密
            if (!rcertobj.getSigAlgOID().equals(certobj.getSigAlgOID())) {
            	return 1;
            }
            if (certobj.getSigAlgOID().equals(Constants.SM2_SIG_OID)) {
            	// Both inputs may be DER or Base64 text. checkCert turns them into DER because the
            	// ASN.1 parser below needs raw bytes.
            	rootCert = checkCert(rootCert);
            	certToBeCheck = checkCert(certToBeCheck);
            	X509CertificateStructure issuerCertStructure = constructX509CertStructure(rootCert);
            	X509CertificateStructure userCertStructure = constructX509CertStructure(certToBeCheck);
            	 //1、获取签发者证书里面的公钥信息 
                SubjectPublicKeyInfo pukinfo = issuerCertStructure.getSubjectPublicKeyInfo();
                byte[] byPuk = pukinfo.getPublicKeyData().getBytes();
                byte[] PublicKey_XY = new byte[64];
                // The first byte of the key bit string is skipped and the next 64 bytes are passed
                // on. A key shorter than 65 bytes makes arraycopy throw, which the outer catch
                // turns into CrypException.
                System.arraycopy(byPuk,1,PublicKey_XY,0,64);
              //2、获取原始签名
                byte[] signatureder = userCertStructure.getSignature().getBytes();
           	 	// The decoded form is tried first and the raw DER form second, so success follows
           	 	// if the verifier accepts either layout.
           	 	byte[] signature = SM2SignatureDer.sm2SignatureDerDecode(signatureder);
        	 	//3、验证签名证书的颁发者名称项需与签发者证书的使用者名称一致
                 TBSCertificateStructure tbs = userCertStructure.getTBSCertificate();
                 // These are the DER bytes of the to-be-signed part, which is what the issuer's
                 // signature covers.
                 byte[] src = tbs.getDEREncoded();//待验证数据
                 // On a name mismatch, 1 is returned without checking dates or the signature.
                 if(issuerNameMatches(issuerCertStructure.getSubject(),userCertStructure.getIssuer())){
                	 // Dates are checked before the signature. An expired certificate therefore
                	 // throws CertificateExpiredException, mapped below, even when its signature
                	 // is good.
                	 certobj.checkValidity();
                	 if(verifySm2Signature(PublicKey_XY,signature,src)){
                		 return 0;
                	 }else if(verifySm2Signature(PublicKey_XY,signatureder,src)){
                		 return 0;
                	 }
                	 return 1;
                 }else{
                	 return 1;
                 }
            }
            // Non-SM2 path: the issuer's public key comes from the parsed issuer certificate
            // unless a bundle below replaces it.
            k = rcertobj.getPublicKey();

            // Tries to read rootCert as a PKCS#7 ContentInfo wrapping SignedData and decodes every
            // entry of its certificate set.
            if (!singlecert) {
                ASN1Sequence inSquen = null;

                try {
                    ContentInfo conobj = null;
                    bIn = new ByteArrayInputStream(rootCert);
                    ASN1InputStream asn1in = new ASN1InputStream(bIn);
                    inSquen = (ASN1Sequence) asn1in.readObject();
                    conobj = new ContentInfo(inSquen);
                    SignedData asndata = SignedData.getInstance(conobj.getContent());
                    ASN1Set listdata = asndata.getCertificates();

                    bIn.close();
                    bIn = null;

                    int certaccount = listdata.size();
                    int certindex = 0;
                    X509Certificate[] objarray = new X509Certificate[certaccount];

                    for (int i = 0; i < certaccount; i++) {
                        // Each set entry is wrapped so that its encoded bytes can be handed to the
                        // certificate factory.
                        DERBitString listderbit = new DERBitString(listdata.getObjectAt(i));
                        bIn = new ByteArrayInputStream(listderbit.getBytes());
                        objarray[i] = (X509Certificate) fact.generateCertificate(bIn);
                        bIn.close();
                        bIn = null;
                    }

                    // certindex becomes the last certificate whose subject is not the issuer of
                    // any listed certificate. With [root, intermediate], i=0 breaks because the
                    // root issued the intermediate. The intermediate issued nothing listed, so
                    // index 1 is chosen. If every subject issued something, index 0 stays.
                    for (int i = 0; i < certaccount; i++) {
                        for (int j = 0; j < certaccount; j++) {
                            if (objarray[i].getSubjectDN().equals(objarray[j].getIssuerDN())) {
                                break;
                            } else if (j == (certaccount - 1)) {
                                certindex = i;
                            }
                        }
                    }

                    rcertobj = objarray[certindex];
                    k = rcertobj.getPublicKey();
                    p7list = true;
                } catch (Exception xe) {
                    if (bIn != null) {
                        bIn.close();
                    }

                    bIn = null;
                }


                // Fallback reads the input as a bare ASN.1 sequence of certificates and applies
                // the same selection rule; a failure here is thrown.
                if ((!p7list) && (!singlecert)) {
                    try {
                        bIn = new ByteArrayInputStream(rootCert);
                        ASN1InputStream asn1in = new ASN1InputStream(bIn);
                        inSquen = (ASN1Sequence) asn1in.readObject();

                        bIn.close();
                        bIn = null;

                        int certaccount = inSquen.size();
                        int certindex = 0;
                        X509Certificate[] objarray = new X509Certificate[certaccount];

                        for (int i = 0; i < certaccount; i++) {
                            DERBitString listderbit = new DERBitString(inSquen.getObjectAt(i));
                            bIn = new ByteArrayInputStream(listderbit.getBytes());
                            objarray[i] = (X509Certificate) fact.generateCertificate(bIn);
                            bIn.close();
                            bIn = null;
                        }

                        for (int i = 0; i < certaccount; i++) {
                            for (int j = 0; j < certaccount; j++) {
                                if (objarray[i].getSubjectDN().equals(objarray[j].getIssuerDN())) {
                                    break;
                                } else if (j == (certaccount - 1)) {
                                    certindex = i;
                                }
                            }
                        }

                        rcertobj = objarray[certindex];
                        k = rcertobj.getPublicKey();
                    } catch (Exception e) {
                        if (bIn != null) {
                            bIn.close();
                        }

                        bIn = null;
                        throw new CrypException(-2147450875, "Certificate verify failed!" + e.getMessage());
                    }
                }
            }
            // Validity dates come first, then the JCA signature check with k. verify throws rather
            // than returning false, so reaching return 0 means both passed.
            if (rcertobj != null) {
                certobj.checkValidity();
                certobj.verify(k);

                return 0;
            }

        } catch (CertificateExpiredException e) {
            throw new CrypException(-2147450875, "Certificate verify failed!The certificate are expired!");
        } catch (CertificateNotYetValidException e) {
            throw new CrypException(-2147450875, "Certificate verify failed!The certificate are not yet valid!");
        } catch (SignatureException e) {
            throw new CrypException(-2147450875, "Certificate verify failed!" + e.getMessage());
        } catch (CrypException e) {
            // Rethrown unchanged so the messages built above are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new CrypException(-2147450875, "Certificate verify failed!" + e.getMessage());
        }

        return 6;
    }
    // 验证证书是否被吊销
    public static boolean verifyCertificateByCrl(byte[] cert, byte[] crl) throws CCITSecurityException {
        // Returns true when the certificate is absent from the CRL and false when
        // X509CRL.isRevoked finds it there.
        X509Certificate x509cert = DERToObj.getX509CertificateFromDer(cert);
        X509CRL x509crl = DERToObj.getX509CrlFromDer(crl);

        boolean isOnCrl = x509crl.isRevoked(x509cert);
        if (isOnCrl) {
            return false;
        } else {
            return true;
        }
    }
    /************************************国密*******************************/

    /**
     * 验证证书是否经过Base64编码
     */
    private static byte[] checkCert(byte[] Cert) {
        byte[] cert;
        // 0x30 then 0x82 is a DER SEQUENCE with a two-byte length, the usual start of a
        // certificate of 256 to 65535 bytes. Any other start is decoded as Base64, and an array
        // shorter than two bytes throws.
        if (Cert[0] == 0x30 && Cert[1] == (byte) 0x82) {
            cert = Cert;
        } else {
            cert = Base64.decode(Cert);
        }
        return cert;
    }

    /**
     * 构造X509证书结构，供后面验证签名使用
     */
    private static X509CertificateStructure constructX509CertStructure(byte[] byteCert) throws Exception {
        // Reads only the first ASN.1 object and casts it to a sequence; other input throws, which
        // VerifyCert reports as CrypException.
        ByteArrayInputStream bIn = new ByteArrayInputStream(byteCert);
        ASN1InputStream aIn = new ASN1InputStream(bIn);
        ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
        X509CertificateStructure cert = new X509CertificateStructure(seq);

        aIn.close();
        return cert;
    }

    /**
     * 验证签名
     */
    private static boolean verifySm2Signature(byte[] PublicKey_XY, byte[] signature, byte[] src) {
        // This Signature is the project's SM2 verifier, not java.security.Signature; result 0
        // means a match and any other code becomes false.
        Signature sign = new Signature();
        int result = sign.VerifySm2SignatureByPubKey(PublicKey_XY, signature, src);
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 验证签名证书的颁发者名称项需与签发者证书的使用者名称一致
     */

    private static boolean issuerNameMatches(X509Name name1, X509Name name2) {
        // The result of X509Name.equals alone decides the SM2 issuer check.
        return name1.equals(name2);
    }
}
