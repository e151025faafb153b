/*
 * Loads a set of native libraries chosen by operating system and CPU architecture, then exposes
 * their functions as static native methods that return int codes. One loadLibrary overload
 * resolves library names through the JVM library search path; the other loads files from a given
 * directory. One of them must succeed before any native method is called, or that call throws
 * UnsatisfiedLinkError. Load failures are caught and printed to standard output, not thrown.
 * Native methods pass handles as long values: one call writes a handle into a one-element long
 * array, and later calls take it as a plain long argument.
 */
package ru.galtelin.bicrypt;

import java.io.File;

public class BicrFpsu {
	public static final String aaa = "15/07/2013";
	/**
	 * Base names without prefix or suffix. System.loadLibrary maps each one to a platform file
	 * name, while the path overload appends the suffix itself.
	 */
	private static String m_FpsuLibraryName64 = "bicrfpsu64";
	private static String m_BicryptLibraryName64 = "bicr_adm64";
	private static String m_GrnLibraryName64 = "Grn64";
	private static String m_FpsuLibraryName = "bicrfpsu";
	private static String m_BicryptLibraryName = "bicr_adm";
	private static String m_GrnLibraryName = "Grn";
	/**
	 * Unix bicrypt names. On non-Windows systems the Grn library is never loaded; only one of
	 * these two and the os/arch-specific bicrfpsu library are loaded.
	 */
	private static String m_NixBicryptLibraryName = "bicr";
	private static String m_NixBicryptLibraryName64 = "bicr64";

	/**
	 * Loads by name from java.library.path. On Windows three libraries load in the order Grn,
	 * bicr_adm, bicrfpsu, with the 64 names only when os.arch is amd64; for example, arch x86
	 * loads Grn, bicr_adm and bicrfpsu. Elsewhere two libraries load, bicrypt first. The method
	 * returns normally even when loading fails.
	 */
	public static void loadLibrary() {

		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		// A case-sensitive substring test. An os.name such as "Windows 10" matches, and every
		// other system takes the Unix branch.
		if (os.contains("Win"))
		{
			if (arch.equalsIgnoreCase("amd64")) 
			{ 
				// The three loads share one try, so a failure skips the remaining loads in that
				// try; any library loaded before the failure stays loaded.
				try {
					System.loadLibrary(m_GrnLibraryName64);
					System.loadLibrary(m_BicryptLibraryName64);
					System.loadLibrary(m_FpsuLibraryName64);
				} catch (Throwable e) {
					// Catching Throwable also swallows UnsatisfiedLinkError and SecurityException,
					// so the caller is not told. The failure shows up later as an
					// UnsatisfiedLinkError on the first native method whose library did not load.
					System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage() );
				}
			}
			else
			{
				try {
					System.loadLibrary(m_GrnLibraryName);
					System.loadLibrary(m_BicryptLibraryName);
					System.loadLibrary(m_FpsuLibraryName);
				} catch (Throwable e) {
					System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage() );
				}
			}
		} else {
			try {
				// The name embeds the raw os.name and os.arch. On Linux amd64 it becomes
				// bicrfpsu_Linux_amd64, which System.loadLibrary maps to
				// libbicrfpsu_Linux_amd64.so. An os.name containing spaces keeps them in the name.
				String fpsuLoadLibraryName = m_FpsuLibraryName+"_"+os+"_"+arch;
				String bicrLoadLibraryName;
				// 64-bit Unix platforms use the 64-bit bicrypt library
				if ( (arch.contains("amd64")) || (arch.contains("ppc64")) || (arch.contains("sparcv9")) )	bicrLoadLibraryName = m_NixBicryptLibraryName64;  
				else { 
					// The 64-bit test above uses contains, so arch ppc64le also selects bicr64.
					// Any arch matching none of amd64, ppc64 or sparcv9, such as i386, gets bicr.
					bicrLoadLibraryName = m_NixBicryptLibraryName;  
				}
				
				// bicrypt loads before the bicrfpsu library. If it fails, the bicrfpsu load is
				// skipped.
				System.loadLibrary(bicrLoadLibraryName);
				System.loadLibrary(fpsuLoadLibraryName);
			} catch (Throwable e) {
				System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage() );
			}
		}

	}
	
	/**
	 * Makes the same selection as the no-argument overload, but System.load needs a full file
	 * path. Each name is therefore joined to path, given its suffix and made absolute. A relative
	 * path resolves against the working directory, and a null path leaves the bare file name,
	 * which also resolves there.
	 */
	public static void loadLibrary(
			String path
			)
	{
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		if (os.contains("Win"))
		{
			if (arch.equalsIgnoreCase("amd64")) 
			{ 
				// For example, path C:\bicr on amd64 gives C:\bicr\Grn64.dll, then bicr_adm64.dll
				// and bicrfpsu64.dll in the same folder, loaded in that order.
				String sFPrnd = new File(path,m_GrnLibraryName64+".dll").getAbsolutePath(); 
				String sFADM = new File(path,m_BicryptLibraryName64+".dll").getAbsolutePath(); 
				String sFFPSU = new File(path,m_FpsuLibraryName64+".dll").getAbsolutePath(); 
				try {
					System.load(sFPrnd);
					System.load(sFADM);
					System.load(sFFPSU);
				} catch (Throwable e) {
					System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage() );
				}
			}
			else
			{
			// Uses the 32-bit Windows names with the same load order as the amd64 branch.
			String sFPrnd = new File(path,m_GrnLibraryName+".dll").getAbsolutePath(); 
			String sFADM = new File(path,m_BicryptLibraryName+".dll").getAbsolutePath(); 
			String sFFPSU = new File(path,m_FpsuLibraryName+".dll").getAbsolutePath(); 
			try {
				System.load(sFPrnd);
				System.load(sFADM);
				System.load(sFFPSU);
			} catch (Throwable e) {
				System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage() );
			}
			}
			
		}
		else 
		{
			// The lib prefix and .so suffix are written out here, so every non-Windows system
			// expects .so files. For example, path /opt/bicr on Linux amd64 gives
			// /opt/bicr/libbicrfpsu_Linux_amd64.so.
			String sFFPSU = new File(path, "lib"+m_FpsuLibraryName+"_"+os+"_"+arch+".so").getAbsolutePath();
			String sFADM;
			try {
				
				// 64-bit Unix platforms use the 64-bit bicrypt library
				if ( (arch.contains("amd64")) || (arch.contains("ppc64")) || (arch.contains("sparcv9")) ) {
					sFADM = new File(path, "lib"+m_NixBicryptLibraryName64+".so").getAbsolutePath();
				} 
				else {
					sFADM = new File(path, "lib"+m_NixBicryptLibraryName+".so").getAbsolutePath();
				}
				// As in the other overload, bicrypt loads first, and the bicrfpsu file loads only
				// after it succeeds.
				System.load(sFADM);
				System.load(sFFPSU);
			} catch (Throwable e) {
				System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage() );
			}
		}
		
	}
	
	/**
	 * Each native method returns an int code from the native side. Outputs come back through
	 * one-element arrays, byte buffers and StringBuffer arguments that the native code writes
	 * into. cr_init_fpsu writes an engine handle into pEng[0], which the other fpsu calls take as
	 * eng.
	 */
	public static native int  cr_init_fpsu (String szPrnd,int hType,int hCycle,int hPeriod,String szDir,long[] pEng);
	/**
	 * Takes back the engine handle from cr_init_fpsu. Key handles from cr_load_key_fpsu or
	 * cr_gen_key_fpsu are passed to cr_elgkey_close_fpsu instead.
	 */
	public static native int  cr_uninit_fpsu (long eng);
	public static native int  cr_load_key_fpsu (long eng,int nFlags,StringBuffer szKeyName,long[] phPriv);
	public static native int  cr_sign_buf_fpsu (long eng,long hPriv,byte[] pbBuf,int nLen,byte[] pbSign,int[] pnLen);
	public static native int  cr_sign_hash_fpsu (long eng,long hPriv,byte[] pbHash,int nLen,byte[] pbSign,int[] pnLen);
	public static native int  cr_elgkey_getid_fpsu (long eng,long key,StringBuffer id);
	public static native int  cr_sign_file_fpsu (long eng,long hPriv,String szFileName);
	public static native int  cr_gen_key_fpsu (long eng,int nFlags,int nSize,long[] phPriv,String szPath);
	public static native int  cr_change_key_fpsu (long eng,int nFlags);
	public static native int  cr_gen_pubkey_fpsu(long eng,long hPriv,long[] phPubl);
	public static native int  cr_elgkey_close_fpsu (long eng,long key);
	/**
	 * Unlike the other fpsu calls, this one takes no engine handle, only a path and two ints.
	 */
	public static native int  cr_reg_FPSU(String szPath,int hType, int hCycle);
	
	/**
	 * Another initializer. Like cr_init and cr_init_buf, it writes its engine handle into pEng[0].
	 */
	public static native int  cr_init_bicr4(String szPrnd, int nMode, String szPath, String szPBSN, String szDCSN, byte[] szCard, int[] pnCardLen, int[] pnPinLen, long[] pEng, String szPort, int nVersion, int[] pnLogN);
	public static native int  cr_load_bicr_dll (String szPrnd);
	
	public static native int  cr_init_prnd (long eng,String szData,int nSize);
	public static native int  cr_write_prnd(long eng, String szPrnD);
	public static native int  cr_gen_tmp_keypair (long eng,long[] phPubl,long[] phPriv,String szName);
	/**
	 * cr_init takes strings where cr_init_buf takes byte arrays with explicit sizes. Both write
	 * the engine handle into pEng[0] for use as eng by the later calls.
	 */
	public static native int  cr_init (int nFlags,String szPBSN,String szDCSN,String szCard,byte[] szName,int[] nCardInSocketDesc,int[] nLibInitFlags,long[] pEng);
	public static native int  cr_init_buf (int nFlags,byte[] pbPBSN,int nPBSNSize,byte[] pbDCSN,int nDCSNSize,String szRegistryName,byte[] szCardFirmWare, int[] pnCardFWAreaSize,int[] pnCardInSocketDesc,long[] pEng);
	/**
	 * Takes back the eng handle produced by an initializer.
	 */
	public static native int  cr_uninit (long eng);
	/**
	 * The hash calls chain through one handle. cr_hash_open writes it into Hash[0], cr_hash_calc
	 * takes it with data and a length, cr_hash_return writes the result into pbHash and pnLen, and
	 * cr_hash_close takes the handle back.
	 */
	public static native int  cr_hash_open (long[] Hash);
	public static native int  cr_hash_calc (long Hash,byte[] pbData,int nLen);
	public static native int  cr_hash_return (long Hash,byte[] pbHash,int[] pnLen);
	public static native int  cr_hash_close (long Hash);
	/**
	 * Key generation and key loading write the private key handle into phPriv[0] or ph[0]. That
	 * handle is later passed as priv or key to signing calls and to cr_elgkey_close.
	 */
	public static native int  cr_gen_elgkey (long eng,StringBuffer szId,byte[] pbUnlockPass,int[] pnPassLen,long[] phPriv,String szPath,byte[] pbKEK,int[] pnKEK);
	public static native int  cr_gen_elgkey_mk (long eng,byte[] pbMasterKey,int nLen,byte[] pbUnlockPass,int[] pnPassLen,long[] phPriv,String szPath,byte[] pbKEK,int[] pnKEK);

	public static native int  cr_gen_masterkey (long eng,byte[] pbIMUK,int[] pnLen);
	public static native int  cr_install_masterkey (long eng,byte[] pKEK,int nKEKSize,byte[] pbMKTM,int[] pnMKTMSiz);
	public static native int  cr_load_elgkey (long eng,String szPath,byte[] pbPass,int nPassLen,byte[] pbKey,int[] pnKeyLen,StringBuffer pszName,long[] ph);
	public static native int  cr_load_elgkey_ext (long eng,String szPath,byte[] pbPass,int nPassLen,byte[] pbKey,int[] pnKeyLen,StringBuffer pszName,int nIndex,long[] ph);
	public static native int  cr_load_elgkey_mk (long eng,byte[] pbMasterKey,int nMKLen,byte[] pbKey,int nKeyLen,byte[] pbPass,int[] pnPassLen,StringBuffer pszName,long[] ph);
	public static native int  cr_load_elgkey_mk_ext (long eng,byte[] pbMasterKey,int nMKLen,byte[] pbKey,int nKeyLen,byte[] pbPass,int[] pnPassLen,StringBuffer pszName,int nIndex,long[] ph);
	
	public static native int  cr_elgkey_close (long eng,long key);
	/**
	 * Sign calls write the signature into pbSign and its length into pnLen[0]. Check calls instead
	 * take the signature and its length by value.
	 */
	public static native int  cr_sign_buf (long eng,long priv,byte[] pbBuf,int nLen,byte[] pbSign,int[] pnLen);
	public static native int  cr_check_buf (long eng,long publ,byte[] pbBuf,int nLen,byte[] pbSign,int nSignLen);
	public static native int  cr_sign_hash (long eng,long priv,byte[] pbHash,int nLen,byte[] pbSign,int[] pnLen);
	public static native int  cr_check_hash (long eng,long publ,byte[] pbHash,int nLen,byte[] pbSign,int nSignLen);
	public static native int  cr_get_tm_number (long eng,byte[] pbNumber,int[] nLen);
	public static native int  cr_elgkey_getid (long eng,long key,StringBuffer id);

	/**
	 * Public key base handles come back in base[0] or ph[0]. They are passed as base to the find,
	 * add, remove and save calls and to cr_pkbase_close.
	 */
	public static native int  cr_pkbase_open_membuf (byte[] pbIn,int nLen,int nFlags,long[] base);
	public static native int  cr_pkbase_load (long eng,String szPath,int nFlags,int nOpenFlags,long[] ph);
	public static native int  cr_pkbase_open (String szPath,int nFlags,int nOpenFlags,long[] ph);
	public static native int  cr_pkbase_close (long base);
	public static native int  cr_pkey_close (long key);
	
	public static native int  cr_pkbase_find (long base,String szName,byte[] pbId,int[] pnIdLen,long[] ph);
	public static native int  cr_pkbase_add (long base,long key,byte[] pbId,int nIdLen);
	public static native int  cr_pkbase_remove (long base,String szName);
	public static native int  cr_pkbase_save (long base,String szPath);
	public static native int  cr_install_netkey (long eng,String szNetTMFileName,String szUIN,String szPath);
	public static native int  cr_read_three_tm_page (long eng,byte[] pData);

	/**
	 * Builds a public key handle from pbIn and pbId without an engine handle and writes it into
	 * ph[0].
	 */
	public static native int  cr_pkey_put (byte[] pbIn,byte[] pbId,long[] ph);
	
	public static native int  cr_pkey_getid (long key,StringBuffer id);
	public static native int  cr_check_file (long eng,long publ,String szFileName,int nFlags,int nCheckType,StringBuffer szFileName2);
	public static native int  cr_sign_file (long eng,long priv,String szFileName);
	public static native int  cr_init_random (long eng);
	/**
	 * The get calls write a signature and an id out through arrays and a StringBuffer, while the
	 * put calls take a signature buffer in.
	 */
	public static native int  cr_file_get_sign_struct (long eng,String szFileName,int nFlags,byte[] pbSign,int[] pnSignLen,StringBuffer pszId,int[] pnIdLen);
	public static native int  cr_file_put_sign_struct (long eng,String szFileName,byte[] pbIn,int nLen,String BSN);
	public static native int  cr_buf_get_sign_struct (long eng,byte [] pBuf,int nLen,int nFlags,byte[] pbSign,int[] pnSignLen,StringBuffer pszId,int[] pnIdLen);
	public static native int  cr_buf_put_sign_struct (long eng,byte [] pBuf,int nLen,int[] pnOutLen,byte[] pO,int nSignLen,String BSN);
	public static native int  cr_read_tm (byte[] pBuf,int[] pnLen);
	public static native int  cr_write_tm (byte[] pBuf,int nLen);
	public static native int  cr_pkey_getinfo (long key,StringBuffer pbId,byte[] pbBuf,int[] pnLen);
	/**
	 * findfirst and findnext take the same base handle, and each writes a key handle into key[0]
	 * and its id into pbID.
	 */
	public static native int  cr_pkbase_findfirst (long base,long[] key,byte[] pbID,int[] pnLen);
	public static native int  cr_pkbase_findnext (long base,long[] key,byte[] pbID,int[] pnLen);
	public static native int  cr_get_version_info (StringBuffer pszInfo);
	
	public static native int  cr_read_tmkey (byte[] pBuf,int[] pnLen);
	public static native int  cr_write_tmkey (byte[] pBuf,int nLen);
	/**
	 * These calls take one handle and write a second into base2[0]. cr_netkey_close takes such a
	 * handle.
	 */
	public static native int  cr_netfile_load (long base,String szFileName,int nFlags,long[] base2);
	public static native int  cr_netbuf_load (long base,byte[] pbIn,int nLength,int nFlags,long[] base2);
	/**
	 * Encoding takes nFlags and decoding does not. Both write output into pOut and its length into
	 * pnLen[0].
	 */
	public static native int  cr_buf_encode (long eng,int nFlags,byte[] pbBuf,int nLen,byte[] pOut,int[] pnLen);
	public static native int  cr_buf_decode (long eng,byte[] pbBuf,int nLen,byte[] pOut,int[] pnLen);
	public static native int  cr_netkey_close (long base);
	public static native int  cr_file_encode (long eng,int nFlags,String szIn,String szOut);
	public static native int  cr_file_decode (long eng,String szIn,String szOut);
	public static native int  cr_load_pcrypt_key (long eng,long priv,long publ,int nLen,long[] phKey);
	/**
	 * The start calls take only the engine handle. Each block call then writes its output into
	 * pOut and its length into pnLen[0].
	 */
	public static native int  cr_start_compress (long eng);
	public static native int  cr_compress_block (long eng,byte[] pBuf,int nLen,byte[] pOut,int[] pnLen);
	public static native int  cr_start_uncompress (long eng);
	public static native int  cr_uncompress_block (long eng,byte[] pIn,int nLen,byte[] pOut,int[] pnLen);
	public static native int  cr_file_compress (long eng,String szIn,String szOut);
	public static native int  cr_file_uncompress (long eng,String szIn,String szOut);
	public static native int  cr_gen_gk (long eng,String szKeyName,byte[] pbUnlockPassword,int[] pnLen,byte[] pKEK,int[] pnKEKLen);
	public static native int  cr_gk_copy_tm (long eng,byte[] pbOut,int nLen,byte[] pKEK,int[] pnKEKLen);
	public static native int  cr_gk_read_tm (long eng,byte[] pbIn,int[] pnLen,byte[] pbKEKIn,int[] pnKEKInLen,byte[] pbKEKOut,int[] pnKEKOutSiz);
	public static native int  cr_gen_elgkey_mk_ext (long eng,String szName,byte[] pbUnlockPassword,int nLen,byte[] pbMasterKey,int[] pnMKLen,int nIndex,long[] phPriv,byte[] pbKEK,int[] pnKEKLen);
	public static native int  cr_gen_netkey_table (long eng,int nFlags,int nFlags2,String szPath,String szPassword);
	public static native int  cr_gen_enckey (long eng,int nFlags,int nFlags2,byte[] pbKey,int nKeyLen,byte[] pbPassword,int nPassLen,String szPath);
	public static native int  cr_change_netkey (long eng,String szPath,String szOldPass,String szNewPass,String szPath2,String szPath3);
	public static native int  cr_change_elgkey (long eng,byte[] pbUnlockPassword,int[] pnLen);
	public static native int  cr_gen_elgkey_ext (long eng,String szPath,StringBuffer szId,byte[] pbUnlockPass,int[] pnPassLen,int nIndex,long[] phPriv,byte[] pbKEK,int[] pnKEK);
	public static native int  cr_get32_random (long eng,byte[] pbBuf);
	public static native int  cr_hash_set (long eng,byte[] pbBuf);
	public static native int  cr_hash_dup (long eng,long[] base2);
	public static native int  cr_extend_netkey_table (long eng,String szPath,String szPassword,int nFlags,int[] pnLen);
	public static native int  cr_gen_pubkey (long eng,long priv,long[] phPubl);
	public static native int  cr_read_skey (long eng,String szPath,String szPassword,StringBuffer pszName,long[] phPriv);
	public static native int  cr_read_skey_mk (long eng,byte[] pbMasterKey,int nMKLen,String szPath,StringBuffer szId,long[] phPriv);
	public static native int  cr_gen_keypair (long eng,StringBuffer pszId,String szPath,long[] pPriv,String szPathPublickey);
	public static native int  cr_gen_keypair_mk (long eng,byte[] pbMasterKey,int nMKLen,String szPath,long[] pPriv,String szPathPublick);
	/**
	 * cr_set_param takes the value directly, while cr_get_param returns it in nValue[0].
	 */
	public static native int  cr_set_param (long eng,int nFlag,int nValue);
	public static native int  cr_get_param (long eng,int nFlag,int[] nValue);
	public static native int  cr_get_cert_usage_info (long eng,byte[] pbCert,int nLen,StringBuffer pszName,StringBuffer pszFileName,StringBuffer pszError);
	/**
	 * The W-suffixed file calls keep the same parameter lists as their counterparts without W.
	 */
	public static native int  cr_file_compressW (long eng,String szIn,String szOut);
	public static native int  cr_file_uncompressW (long eng,String szIn,String szOut);
	public static native int  cr_file_get_sign_structW (long eng,String szFileName,int nFlags,byte[] pbSign,int[] pnSignLen,StringBuffer pzsId,int[] pnIdLen);
	public static native int  cr_file_put_sign_structW (long eng,String szFileName,byte[] pbIn,int nLen,String BSN);
	public static native int  cr_check_fileW (long eng,long publ,String szFileName,int nFlags,int nCheckType,StringBuffer szFileName2);
	public static native int  cr_sign_fileW (long eng,long priv,String szFileName);
	public static native int  cr_file_encodeW (long eng,int nFlags,String szIn,String szOut);
	public static native int  cr_file_decodeW (long eng,String szIn,String szOut);
}
