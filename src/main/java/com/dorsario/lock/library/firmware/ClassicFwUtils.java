/*
 * Converts EEPROM and code firmware text files into checksummed hex records and builds the upgrade
 * bean a lock upgrade uses, plus small storage and API-level helpers. In getUpgradData, a text
 * file is read into a list of lines (EEPROM) or fixed 256-character chunks (code), and each list
 * passes through UpgradeFormattingByCodedata. The resulting record lists go into a
 * TerminusFirmwareBean. A header built from the key secret, file-name fields and the current hour
 * is then encrypted and joined with the final checksum of each list. The cache-directory and
 * file-listing helpers are independent of that path.
 */
package com.dorsario.lock.library.firmware;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.TslBluetoothManager;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.util.Unit8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClassicFwUtils {

    private static final String TAG = "ClassicFwUtils";

    /**
     * Sums the string's hex byte pairs modulo 256, so "01FF" gives (0x01 + 0xFF) & 0xFF = 0x00; an
     * odd trailing character is ignored and a non-hex pair throws NumberFormatException.
     */
    private static int hexByteSum(String str){
        int[] values = new int[str.length()/2];
        for (int i = 0; i < values.length; i++) {
            values[i] =Integer.parseInt((str.substring(2*i, 2*i+2))+"",16);
        }
        int sum=0;
        for (int i = 0; i < values.length; i++) {
            sum = (sum + values[i]) & 0xFF;
        }
        return sum;
    }
    // 生成Boot文件列表
        public static List<String> readEepromListFormTextFromSDcard(
                Context mContext, String path) {
            FileReader fr = null;
            BufferedReader br = null;
            List<String> list = null;
            try {
                File file = new File(path);
                // A missing path or a directory leaves list null, so callers must handle a null
                // result as well as an empty list.
                if (file.exists() && file.isFile()) {
                    fr = new FileReader(path);
                    br = new BufferedReader(fr);
                    list = new ArrayList<String>();
                    String tempString = "";
                    while ((tempString = br.readLine()) != null) {
                        tempString.replace(" ", "");
                        // Blank lines are dropped so UpgradeFormattingByCodedata never builds a
                        // record with zero data bytes from them.
                        if (!TextUtils.isEmpty(tempString)) {
                            list.add(tempString);
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                try {
                    br.close();
                    fr.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return list;
        }
      
        /* 转换格式 */
        @SuppressLint("DefaultLocale")
        public  static List<String> UpgradeFormattingByCodedata(List<String> list) {
            // Each non-blank input line becomes one record ":LLLL0000<data>CC" and one extra final
            // element holds the checksum of all data bytes.
            if (list == null || list.size() < 1) {
                return null;
            }
            int CheckSum = 0;
            List<String> newList = new ArrayList<String>();
           
            for (String str : list) {
                if (str == null || str.equals("")) {
                    continue;
                }
                String listInfo = str.replace(" ", "");
                if (listInfo.equals("")) {
                    continue;
                }
                int charCount = listInfo.length();
                int length = charCount/2;
                // CheckSumLine covers only the data bytes, while the per-record checksum below
                // also covers the length and "0000" fields; CheckSum accumulates the former across
                // all lines.
                int CheckSumLine = hexByteSum(listInfo)& 0xFF;
                CheckSum = ((CheckSum &0xff) + CheckSumLine) & 0xFF;
                String record = Integer.toHexString(length).toUpperCase();
                // Pads the byte count to four hex digits; a line over 0xFFFF bytes would yield a
                // longer field, since only shorter strings are padded.
                if (record.length() < 4) {
                    int preLength = 4 - record.length();
                    for (int i = 0; i < preLength; i++) {
                        record = "0" + record;
                    }
                }
               
                String pad = "0000";
                record += pad;
                record += listInfo;
                // 计算校验位。
                int[] Value = new int[record.length() / 2];
                // 将字符串按十六进制转换
                for (int i = 0; i < Value.length; i++) {
                    Value[i] = Integer
                            .parseInt((record.substring(2 * i, 2 * i + 2)),
                                    16) & 0xFF;
                }
                // 经过cpu直接抽取的byte值相加
                int sum = 0;
                for (int i = 0; i < Value.length; i++) {
                    sum = sum + Value[i];
                }
                // Two's-complement checksum: & binds after the subtraction, so this is (256 - sum)
                // & 0xFF. For data "0102" the record "000200000102" has bytes summing to 5, giving
                // FB and ":000200000102FB"; a zero sum yields "00" after padding.
                String result = Integer.toHexString((0xFF + 1) - (sum & 0xFF) & 0xFF).toUpperCase();
                if (result.length() == 1) {
                    result = "0" + result;
                }
                record = ":"+record+result;
                newList.add(record);
            }
            // The last element is a bare two-digit checksum, not a record, and getUpgradData reads
            // it back as the list's last entry; with data "0102" alone, CheckSum is 3 and this is
            // "FD".
            String result = Integer.toHexString((0xFF + 1) - (CheckSum & 0xFF) & 0xFF).toUpperCase();
            if (result.length() == 1) {
                result = "0" + result;
            }
            newList.add(result);
            return newList;
        }
       
        // 处理从SD卡读取的代码内容
        @SuppressLint("DefaultLocale")
        public  static String readCodeTextFromSDcard(InputStream in) {
            InputStreamReader reader;
            StringBuffer strBuffer = null;
            try {
                reader = new InputStreamReader(in);
                BufferedReader bf = new BufferedReader(reader);
                String str;
                strBuffer = new StringBuffer("");
                while ((str = bf.readLine()) != null) {
                    str = str.trim().replace(" ", "").toUpperCase();
                    strBuffer.append(str);
                }
                reader.close();
                bf.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any read failure yields null rather than partial text.
                return null;
            }
            return strBuffer.toString();
        }
       
        // 生成Code文件列表
        public static List<String> readCodeListFormTextFromSDcard(
                Context mContext, String path) {
            List<String> list = null;
            try {
                File file = new File(path);
                if (!file.exists() || !file.isFile()) {
                    return null;
                }
                InputStream in = new FileInputStream(file);
                String res = readCodeTextFromSDcard(in);
                // The text must split exactly into 256-character chunks (128 bytes when hex), e.g.
                // 512 characters give two chunks; any remainder rejects the whole file with null,
                // and empty text gives an empty list.
                if (res == null || res.length() % 256 != 0) {
                    return null;
                }
                list = new ArrayList<String>();
                int iteration = res.length() / 256;
                for (int i = 0; i < iteration; i++) {
                    String el = res.substring(256 * i, 256 * (i + 1));
                    list.add(el);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }
        /**
         * Builds the upgrade data from an EEPROM file and/or a code file.
         *
         * @param keyId    id of the key whose secret encrypts the header
         * @param context  context used to access the key database
         * @param eePath   path of the EEPROM text file
         * @param codePath path of the code text file
         * @return the firmware bean, or null if neither file is usable
         */
        public static TerminusFirmwareBean getUpgradData(String keyId, Context context, String eePath,String codePath) {
            String psw = TerminusKeysDB.getInstance(context).getKeyBean(keyId).getSecret();
            // A secret that is missing or not six characters after trimming is replaced with a
            // default so the header and the 16-character key below always have fixed-width
            // password parts.
            if(psw ==null|| TextUtils.isEmpty(psw)||psw.trim().length()!=6){
                psw = "123456";
            }

            if(TextUtils.isEmpty(eePath)&&TextUtils.isEmpty(codePath)){
                return null;
            }
            File eepromFile=null;
            File codeFile=null;
            if(eePath!=null){
                eepromFile = new File(eePath);
            }
            if(codePath!=null){
                codeFile = new File(codePath);
            }
            if(eepromFile!=null||codeFile!=null){
                // Returns null only when neither supplied path points to an existing file; one
                // usable file is enough to continue.
                if((eepromFile==null||!eepromFile.exists())&&(codeFile==null||!codeFile.exists())){
                    return null;
                }
            }
            List<String> eppList=null;
            List<String> codeList =null;
            TerminusFirmwareBean bean = new TerminusFirmwareBean();
            if(eePath!=null){
                if(eepromFile.exists()){
                    List<String> tempCodes = ClassicFwUtils.readEepromListFormTextFromSDcard(context, eePath);
                    if(TslBluetoothManager.DEBUG_LOG()){
                        Log.i(TAG, "tempCodes Size"+(tempCodes==null?0:tempCodes.size()));
                    }
                    if(tempCodes!=null){
                        eppList = ClassicFwUtils.UpgradeFormattingByCodedata(tempCodes);
                        bean.setEppList(eppList);
                    }
                }
            }

            if(codePath!=null){
                if(codeFile.exists()){
                    List<String> tempCodes = ClassicFwUtils.readCodeListFormTextFromSDcard(context, codePath);
                    if(TslBluetoothManager.DEBUG_LOG()){
                        Log.i(TAG, "tempCodes Size"+(tempCodes==null?0:tempCodes.size()));
                    }
                    // If the code file was rejected, tempCodes is null,
                    // UpgradeFormattingByCodedata returns null, and the bean's code list is set to
                    // null.
                    codeList= ClassicFwUtils.UpgradeFormattingByCodedata(tempCodes);
                    bean.setCodeList(codeList);
                }
            }
            String eVn = "0000";
            String eSaddr="0000";
            String code = "00";
            String sChar = "0000";
            //示例：升级文件名为IRISA_EEPROM_12121201_0001.txt，则eepromFile.getName().split("_")[2]为12121201，eepromFile.getName().split("_")[3]为0001
            // Without an EEPROM file, its two name fields take the defaults above.
            String[] names = eepromFile==null ? new String[]{"", "", eVn, eSaddr} : eepromFile.getName().replace(".txt", "").split("_");

            // An eight-digit hour stamp such as "24031509", used twice in the header.
            String date = new SimpleDateFormat("yyMMddHH").format(new Date(
                    System.currentTimeMillis()));
            String header = "";
            if(!TextUtils.isEmpty(codePath)&&codeFile.exists()){
                String[] codeName = codeFile.getName().replace(".txt", "").split("_");
                String codeMajor = codeName[2];
                String codeMinor = codeName[3];
                String startAddr = codeName[4];
                String endAddr = codeName[5];
                // With the default four-digit EEPROM fields, four fixed characters, the password,
                // two dates and the code-name fields make the header; any characters beyond the
                // first 48 are not encrypted.
                header = "9"+psw+"0"+names[2]+names[3]+date+"0"+codeMajor+codeMinor+date+startAddr+endAddr+"7";
            }else {
                // In this branch every field has a fixed width: 1+6+1+4+4+8+1+4+4+8+2+4+1 = 48
                // characters when the EEPROM name fields are four digits each.
                header = "9"+psw+"0"+names[2]+names[3]+date+"0"+eVn+eSaddr+date+code+ sChar +"8";
            }


            // The 48-character header is encrypted in three 16-character blocks, each with the
            // same 16-character key: the 6-digit password twice plus its first 4 digits, so
            // "123456" gives "1234561234561234". header must therefore be at least 48 characters
            // long or substring throws.
            String headerBlock1 = Unit8.EncryStrHex(header.substring(0, 16 ), psw+psw+psw.substring(0, 4));
            String headerBlock2 = Unit8.EncryStrHex(header.substring(16, 32),  psw+psw+psw.substring(0, 4));
            String headerBlock3 = Unit8.EncryStrHex(header.substring(32, 48),  psw+psw+psw.substring(0, 4));


            String codeEnd = "00";

            // The last element of each formatted list is its overall checksum, so the bean string
            // carries the EEPROM and code checksums, or "00" for a list that is absent.
            if(codeList!=null&&codeList.size()>0){
                codeEnd = codeList.get(codeList.size()-1);
            }
            String eepromEnd="00";

            if(eppList!=null&&eppList.size()>0){
                eepromEnd = eppList.get(eppList.size()-1);
            }

            // The final string is the three encrypted blocks, the two checksums, then twelve zero
            // characters.
            bean.setEpCodeStr(headerBlock1+headerBlock2+headerBlock3+eepromEnd+codeEnd+"000000000000");
            return bean;
        }

        public static boolean hasFroyo() {
            // Can use static final constants like FROYO, declared in later versions
            // of the OS since they are inlined at compile time. This is guaranteed behavior.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
        }

        public static boolean hasGingerbread() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public static boolean isExternalStorageRemovable() {
            // Before Gingerbread the platform call is unavailable, so storage is assumed
            // removable.
            if(hasGingerbread()) {
                return Environment.isExternalStorageRemovable();
            }
            return true;
        }
        @TargetApi(Build.VERSION_CODES.FROYO)
        public static File getExternalCacheDir(Context context) {
            File dir=null;
            // Falls back to the conventional /Android/data/<package>/cache/ path on external
            // storage when the platform call is unavailable or returns null.
            if(hasFroyo()) {
                dir = context.getExternalCacheDir();
            }
            if(dir!=null) {
                return dir;
            }

            final String cacheDir = "/Android/data/" + context.getPackageName()
                    + "/cache/";
            return new File(Environment.getExternalStorageDirectory().getPath()
                    + cacheDir);
        }
        public static File getDiskCacheDir(Context context, String uniqueName) {
            // External cache is chosen when storage is mounted or built in; otherwise the app's
            // internal cache directory is used.
            final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())|| !ClassicFwUtils.isExternalStorageRemovable() ?
                    ClassicFwUtils.getExternalCacheDir(context).getPath() : context.getCacheDir()
                    .getPath();
            File file= new File(cachePath + File.separator + uniqueName + File.separator);
            if(!file.exists()){
                // mkdir creates only the last directory, so this relies on the cache path already
                // existing.
                file.mkdir();
            }
            return file;
        }
        /**
         * Returns absolute paths of .txt files whose names contain "code", "CODE", "eeprom_" or
         * "EEPROM_", in the order listFiles gives; null means the directory is missing or could
         * not be listed.
         */
        public static List<String> getLocalFirmwareFiles(File localPathDir){
            if(localPathDir==null||!localPathDir.exists()){
                return null;
            }
            File[] files =  localPathDir.listFiles();
            if(files==null)return null;
            List<String> fileList = new ArrayList<String>();
            for(File file:files){
                String name = file.getPath();
                if(file.isFile()&&name.endsWith(".txt")&&(file.getName().contains("code")||file.getName().contains("CODE")||file.getName().contains("eeprom_")||file.getName().contains("EEPROM_"))){
                    fileList.add(file.getAbsolutePath());
                }
            }
            return fileList;
        }
}
