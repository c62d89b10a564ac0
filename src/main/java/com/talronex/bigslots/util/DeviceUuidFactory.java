/*
 * Builds one name-based UUID per instance from the Android ID, the telephony device ID, the CPU
 * serial and the wlan0 MAC address. The UUID is computed once in the constructor and returned by
 * getDeviceUuid. The two helpers run shell cat commands and fall back to all-zero strings when
 * nothing usable is read.
 */
package com.talronex.bigslots.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.UUID;

public class DeviceUuidFactory {
    private UUID uuid;
    
    private final String getCpuCmd="cat /proc/cpuinfo";
    private final String getMacCmd="cat /sys/class/net/wlan0/address";
    
    public DeviceUuidFactory(Context context) {
    	try {
			final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	        final String cpuSerial = getCpuSerial();
	        final String macAddr = getMacAddress();
	        // Concatenating the four parts and hashing their UTF-8 bytes with nameUUIDFromBytes
	        // gives the same UUID for the same inputs; a null part is concatenated as the text
	        // "null".
	        uuid = UUID.nameUUIDFromBytes((androidId + deviceId + cpuSerial + macAddr).getBytes("utf8"));
		} catch (Exception e) {
			e.printStackTrace();
			uuid = null;
		}
    }
    
    /**
     * 
     * @return	unique device code as cpu serial number
     */
    public String getCpuSerial(){
    		String str = ""; 
    		String strCpuSerial = "0000000000000000"; 
            try { 
                    Process pp = Runtime.getRuntime().exec(getCpuCmd); 
                    InputStreamReader ir = new InputStreamReader(pp.getInputStream()); 
                    LineNumberReader input = new LineNumberReader(ir); 
        
                    //read the cpu info 
                    while (str != null) { 
                            str = input.readLine(); 
                            // Takes the first line containing "Serial" and keeps the trimmed text
                            // after its first colon: "Serial  : ab12" gives "ab12".
                            if(str != null && str.indexOf("Serial")>-1) { 
                            	strCpuSerial = str.substring(str.indexOf(":")+1, str.length()).trim();
                            	break;
                            } 
                    } 
                    input.close();
                    pp.destroy();
            } catch (IOException ex) { 
                    // On IOException, or when no line matches, the sixteen-zero default is
                    // returned.
                    ex.printStackTrace(); 
            } 
            return strCpuSerial; 
    } 
    /**
     * 
     * @return get Mac address
     */
    public String getMacAddress(){
    		String str="";
    		String strMac="00:00:00:00:00:00"; 
            try { 
                    Process pp = Runtime.getRuntime().exec(getMacCmd); 
                    InputStreamReader ir = new InputStreamReader(pp.getInputStream()); 
                    LineNumberReader input = new LineNumberReader(ir); 
        
                    //read the Mac address info 
                    while (str != null) { 
                            str = input.readLine(); 
                            // The first line at least as long as the 17-character default is taken
                            // as the address and trimmed; shorter lines are skipped, and the zero
                            // default stays if none qualifies.
                            if(str != null && str.length()>=strMac.length()) { 
                            	strMac = str.trim();
                            	break;
                            } 
                    } 
                    input.close();
                    pp.destroy();
            } catch (IOException e) { 
                  e.printStackTrace();
            } 
            return strMac;  	
    }

	public UUID getDeviceUuid() {
		return uuid;
	}   
}
