package ru.galtelin.crypto.hlevel;

/**
 * Информация о проверке подписи по сертификату, возвращаемая функцией cr_Check
 * {@link ru.galtelin.bicrypt.cms80#cr_Check(long, int[], int[], long[])}
 */
public class CheckInfo {
	/**
	 * Per-signature verification code from cr_Check, paired by index with m_Storage; the code is
	 * kept as is, not converted to a BicryptError.
	 */
	private int m_CheckResult;
	/**
	 * Belongs to the context that ran the check, and its queries go through that context's handle.
	 */
	private HLBicryptContext.Storage m_Storage;

	public CheckInfo(int checkResult, HLBicryptContext.Storage certsInfo) {
		m_CheckResult = checkResult;
		m_Storage = certsInfo;		
	}
	/**
	 * Getting cryptographic result after validating cms.
	 * @return cryptographic result
	 */
	public int getCryptographicResult(){
		return m_CheckResult;
	}
	/**
	 * Information from the Storage to Get Certificate with the Signature and Chain of Certificates for the Certificate Signing
	 * @return Getting Certificate Chain Verification
	 */
	public HLBicryptContext.Storage getCertificatesInfo(){
		return m_Storage;
	}

}
