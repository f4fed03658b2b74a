/*
 * Looks up a package's signing certificates through PackageManager and returns a Base64-encoded
 * SHA digest, or null if the lookup or hashing fails.
 */
package com.sollalor.util.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.sollalor.util.AVerLog;

import java.security.MessageDigest;

public class SignatureUtility 
{

	// Returns the Base64 SHA digest of the last signature of the package.
	public static String getKeyHash(Context context, String packageName) 
	{
		String keyHash = null;
	    try 
    	{
    	    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    	    // keyHash is overwritten on each pass, so the return value reflects only the final
    	    // entry, while each entry is logged.
    	    for (Signature signature : info.signatures) 
    	    {
    	       MessageDigest md = MessageDigest.getInstance("SHA");
    	       md.update(signature.toByteArray());
    	       // Base64.DEFAULT wraps lines and ends the output with a newline, so the returned
    	       // string carries a trailing line break.
    	       keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
    	       AVerLog.d("KeyHash:" + keyHash);
    	    }
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
	    }
	    return keyHash;
	}
}
