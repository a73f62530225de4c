/*
 * Static helpers for a Bluetooth door-lock library. They build a padded device-identity string,
 * and they classify scanned devices by MAC prefix, by an asset whitelist and by name keywords from
 * string-array resources. They map numeric lock category codes to model strings or localized
 * labels, and they build or transform 64-character cipher texts by splitting them into four
 * 16-character blocks, each passed to Unit8 with one fixed key string. Several methods load a
 * PairLockResponse from the keys database by lock address, and the one-time authorization method
 * writes an updated local count back, so repeated calls give different results. The only shared
 * state is the lazily filled BLE prefix set.
 */
package com.dorsario.lock.library.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.R;
import com.dorsario.lock.library.TslBluetoothManager;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.response.PairLockResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Cache of BLE MAC prefixes, one per non-blank asset line. It stays null until the first
     * isBLEDevice call with a non-empty address, which loads it once. It is not synchronized.
     */
    private static HashSet<String> bleWhiteList = null;

    /**
     * Builds "0#####" followed by a 10-byte identifier padded with '#'. For example, value
     * "13812345678" matches eleven digits and drops its first digit to "3812345678", giving
     * "0#####3812345678". Value "abc" gives "0#####abc#######". An empty value makes the method
     * take the identifier from the telephony and Bluetooth services instead.
     */
    public static String getInfo(Context context, String value) {
        String phone = "";
        if (TextUtils.isEmpty(value)) {
            TelephonyManager phoneMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId and getSubscriberId require the phone-state permission on the platform.
            String imei = phoneMgr.getDeviceId();
            String imsi = phoneMgr.getSubscriberId();
            String model = Build.MODEL;

            phone = phoneMgr.getLine1Number();
            // An 11-character line number keeps its last 10 characters. For digits this is the
            // same result as the substring(1, 11) branch below.
            if (!TextUtils.isEmpty(phone)&&phone.length()==11) {
                phone = phone.substring(phone.length()-10);
            } else {
                // Build.MODEL is checked first, so the IMSI, IMEI and "UnKnow" fallbacks are
                // reached only when the model is null.
                if (model != null) {
                    BluetoothAdapter mAdapter = BluetoothAdapter
                            .getDefaultAdapter();
                    String blueAddr = mAdapter == null ? "" : mAdapter
                            .getAddress();
                    blueAddr = blueAddr.replace(":", "");
                    // Model, two spaces, then the colon-free adapter address. With model "M1" the
                    // text is trimmed below to "M1  " plus the first six address characters.
                    phone = model + "  " + blueAddr;
                } else if (imsi != null) {
                    phone = imsi;
                } else if (imei != null) {
                    phone = imei;
                } else {
                    phone = "UnKnow";
                }
            }

        } else if (value.matches("\\d{11}")) {
            phone = value.substring(1, 11);
        } else {
            phone = value;
        }

        // Trims by the byte length in the platform default charset, so a multi-byte character
        // counts as several bytes. Characters are removed from the end until the text fits in 10
        // bytes.
        while (phone.getBytes().length > 10) {
            phone = phone.substring(0, phone.length() - 1);
        }
        // After the trimming loop spacelen is never negative, so the padding and the prefix are
        // always applied.
        int spacelen = 10 - phone.getBytes().length;
        if (spacelen >= 0) {
            for (int j = 0; j < spacelen; j++) {
                phone = phone + "#";
            }
            phone = "0#####" + phone;
        }
        return phone;
    }

    /**
     * @return 判断是否为Ble门锁
     */
    public static boolean isBLEDevice(Context context, String address) {
        // An address matches when the first six characters of the address with its colons removed
        // are an exact, case-sensitive entry of the whitelist. For example, "AA:BB:CC:11:22:33" is
        // looked up as "AABBCC". An address shorter than six characters after stripping makes
        // substring throw.
        if (TextUtils.isEmpty(address)) {
            return false;
        } else {
            if (bleWhiteList == null) {
                try {
                    // The whitelist is read from the asset ble_device_name.txt only on the first
                    // call. Later calls reuse the cached set.
                    bleWhiteList = getWhiteListFromAsset(context, "ble_device_name.txt");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bleWhiteList.contains(address.replace(":", "").substring(0, 6));
        }
    }

    /**
     * @return 是否为本品牌门锁设备
     */
    public static boolean isTerminusDevice(Context context, String address) {
        // The fixed prefixes are compared case-sensitively against the colon-separated form. The
        // BLE whitelist, which may load the asset, is consulted only when none of them matches.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if(address.startsWith("8C:DE:52:") // 经典蓝牙格式
                ||address.startsWith("80:")
                ||address.startsWith("7C:")
                ||address.startsWith("00:0C:BF")
                ||address.startsWith("34:81:F4")
                ||address.startsWith("BC:14:EF")
                || isBLEDevice(context, address)) { // 是否是ble门锁设备
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否应显示该门锁
     */
    public static boolean isShuoldShow(String name) {
        // A name is hidden when either predicate flags it. A null name passes both and is shown.
        if (isWXDoor(name)) { // 网络类型门锁
            return false;
        }
        if (isJZQDoor(name)) { // 集中器门锁
            return false;
        }
        return true;
    }

    /**
     * 是否 wifi 类型门
     */
    public static boolean isWXDoor(String name) {
        // True when the second character is 'V' and the name has at least three characters. "MVx1"
        // is true, "AV" is false because of its length.
        if (name != null && name.length() > 2 && name.charAt(1) == 'V') {
            return true;
        }
        return false;
    }

    /**
     * 是否集中器门锁
     */
    public static boolean isJZQDoor(String name) {
        // Case-sensitive substring test. This overload differs from the device-based isJZQDoor,
        // which uses resource keywords and ignores case.
        return !TextUtils.isEmpty(name) && name.contains("TSLc");
    }

    /**
     * 名字是否包含 小区门锁
     */
    public static boolean isVillageDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.village_door, context);
    }

    /**
     * 名字是否包含 大厦门锁
     */
    public static boolean isCompanyDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.company_door, context);
    }

    /**
     * 名字是否包含 家门锁
     */
    public static boolean isFamilyDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.family_door, context);
    }

    public static boolean isDSDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.ds_door, context);
    }

    //主要是 小区公共门锁
    public static boolean isPublicVillageDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.village_public_door, context);
    }

    /**
     * 名字是否包含 集中器门锁
     */
    public static boolean isJZQDoor(BluetoothDevice device, Context context) {
        // This overload checks the device name against the jzq_door keyword array and ignores
        // case. The String overload above instead looks for the literal "TSLc".
        return matchesNameKeywords(device, R.array.jzq_door, context);
    }

    /**
     * 名字是否包含 酒店门锁
     */
    public static boolean isHotelQDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.hotel_door, context);
    }


    /**
     * 名字是否包含 电梯内门锁
     */
    public static boolean isElevatorInDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.elevator_in_door, context);
    }

    /**
     * 名字是否包含 可对讲门锁
     */
    public static boolean isTalkDoor(BluetoothDevice device, Context context) {
        return matchesNameKeywords(device, R.array.talk_door, context);
    }

    /**
     * 名字是否包含指定的关键字
     *
     * @param device 待检查的设备
     * @param keywordsArrayResId 关键字数组资源
     * @return 匹配上返回true， 否则返回false
     */
    private static boolean matchesNameKeywords(BluetoothDevice device, int keywordsArrayResId, Context context) {
        // A null or empty device name never matches any keyword category.
        String deviceName = device.getName();
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }

        // The keyword array is read from resources on every call. The method returns on the first
        // keyword found inside the name. For example, name "Gate-A01" with keyword "gate" matches.
        // An empty keyword would match every name, because contains("") is true.
        String[] ks = context.getResources().getStringArray(keywordsArrayResId);
        for (int i = 0; i < ks.length; i++) {
            String name = deviceName.toLowerCase(); // 不区分大小写
            if (!TextUtils.isEmpty(name) && name.contains(ks[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the asset line by line in the platform default charset, trims each line, skips blank
     * lines and lets the set drop duplicates. If open throws, the reader is still null and the
     * exception propagates to the caller.
     */
    public static HashSet<String> getWhiteListFromAsset(Context context, String assetName) throws IOException {
        HashSet<String> prefixes = new HashSet<String>();
        BufferedReader in = null;
        try {
            InputStream is = context.getAssets().open(assetName);
            in = new BufferedReader(new InputStreamReader(is));

            String mac;
            while ((mac = in.readLine()) != null) {
                String trimmedMac = mac.trim();
                if (trimmedMac.length() > 0) {
                    prefixes.add(trimmedMac);
                }
            }
        } finally {
            if (in != null) {
                // Closing the BufferedReader also closes the asset stream it wraps.
                in.close();
            }
        }
        return prefixes;
    }


    /**
     * 根据门锁类型编号返回型号（returnType 为 true）或名称
     */
    public static String getKeyTypeOrName(String category, boolean returnType, Context context) {
        String retTypeString;
        String retName;
        // Integer.valueOf throws NumberFormatException for a null or non-decimal category. Unknown
        // codes fall to the default branch, which returns the localized null_no text whichever
        // output is asked for. Some codes share values: 111 and 119 both name "826K", and 208 and
        // 212 both name "VTLx".
        switch (Integer.valueOf(category)) {
            case 101:
                retName = "600J";
                retTypeString = "F-600K-C6010";
                break;
            case 102:
                retName = "600D";
                retTypeString = "F-600KD";
                break;
            case 103:
                retName = "600X";
                retTypeString = "F-600K-C6310";
                break;
            case 104:
                retName = "600M";
                retTypeString = "F-600KM";
                break;
            case 105:
                retName = "600S";
                retTypeString = "F-600KS";
                break;
            case 106:
                retName = "823K";
                retTypeString = "F-823KA";
                break;
            case 107:
                retName = "836K";
                retTypeString = "F-600K-C7310";
                break;
            case 108:
                retName = "619K";
                retTypeString = "F-619K";
                break;
            case 110:
                retName = "828K";
                retTypeString = "F-828K";
                break;
            case 111:
                retName = "826K";
                retTypeString = "F-826KA";
                break;
            case 112:
                retName = "825K";
                retTypeString = "F-600K-E7312";
                break;
            case 113:
                retName = "829K";
                retTypeString = "F-829K";
                break;
            case 114:
                retName = "831K";
                retTypeString = "F-831K";
                break;
            case 115:
                retName = "822K";
                retTypeString = "F-600K-C7311";
                break;
            case 116:
                retName = "835K";
                retTypeString = "F-600K-E8610";
                break;
            case 117:
                retName = "833K";
                retTypeString = "F-833K";
                break;
            case 118:
                retName = "832k";
                retTypeString = "F-832k";
                break;
            case 119:
                retName = "826K";
                retTypeString = "F-826KG";
                break;
            // Codes 120 to 123 return their own numeric code as the type string.
            case 120:
                retName = "839K";
                retTypeString = "120";
                break;
            case 121:
                retName = "849K";
                retTypeString = "121";
                break;
            case 122:
                retName = "888K";
                retTypeString = "122";
                break;
            case 123:
                retName = "600K";
                retTypeString = "123";
                break;
            case 201:
                retName = "MJ1_";
                retTypeString = "TSL-MJ";
                break;
            case 202:
                retName = "MJ2_";
                retTypeString = "TSL-MJ-1";
                break;
            case 203:
                retName = "MJ36";
                retTypeString = "M-GM31-36";
                break;
            case 204:
                retName = "MAMC";
                retTypeString = "M-GM31-12";
                break;
            case 205:
                retName = "MB1_";
                retTypeString = "M";
                break;
            case 206:
                retName = "TSLx";
                retTypeString = "MZN";
                break;
            case 207:
                retName = "MJ3_";
                retTypeString = "M-GP00-12";
                break;
            case 208:
                retName = "VTLx";
                retTypeString = "MZN";
                break;
            case 209:
                retName = "VMJ_";
                retTypeString = "M-GP00-36";
                break;
            case 211:
                retName = "MJ";
                retTypeString = "F-MJ-Z";
                break;
            case 212:
                retName = "VTLx";
                retTypeString = "MZR-21";
                break;
            case 214:
                retName = "TK1_";
                retTypeString = "TK-0110";
                break;
            case 215:
                retName = "TK2_";
                retTypeString = "TK-0010";
                break;
            case 251:
                retName = "K51_";
                retTypeString = "F-600K-E8611";
                break;
            case 260:
                retName = "1000";
                retTypeString = "TICS-S-1000BK";
                break;
            case 261:
                retName = "2010";
                retTypeString = "TICS-V-2010BK";
                break;
            case 262:
                retName = "2011";
                retTypeString = "TICS-V-2011SV";
                break;
            case 301:
                retName = "622K";
                retTypeString = "F-600K-E6011";
                break;
            case 302:
                retName = "625K";
                retTypeString = "F-625K";
                break;
            case 303:
                retName = "626K";
                retTypeString = "F-626K";
                break;
            case 310:
                retName = "310K";
                retTypeString = "F-310K";
                break;
            case 381:
                retName = "TSLs";
                retTypeString = "M-GP01-12";
                break;
            case 401:
                retName = "633K";
                retTypeString = "F-600K-E6013";
                break;
            case 402:
                retName = "632K";
                retTypeString = "F-600K-E6012";
                break;
            case 501:
                retName = "617K";
                retTypeString = "F-617K";
                break;
            case 502:
                retName = "616K";
                retTypeString = "F-616K";
                break;
            case 503:
                retName = "838K";
                retTypeString = "TSL-838";
                break;
            case 562:
                retName = "MS_2";
                retTypeString = "M";
                break;
            case 611:
                retName = "TSL-CT";
                retTypeString = "TSL-CT";
                break;
            case 801:
                retName = "DS1_";
                retTypeString = "P-GOY";
                break;
            case 880:
                retName = "880";
                retTypeString = "880";
                break;
            case 902:
                retName = "9610";
                retTypeString = "F-600K-E9610";
                break;
            default:
                retTypeString = context.getString(R.string.null_no);
                retName = context.getString(R.string.null_no);
                break;
        }


        // Both strings are resolved before this point, so the flag only chooses which one is
        // returned.
        if (returnType) {
            return retTypeString;
        } else {
            return retName;
        }
    }


    /**
     * The category is parsed as decimal when it is all digits, and as hex only when it contains
     * hex letters. Otherwise typ stays 0 and the home label is returned. For example, "10" is
     * decimal 10 (garage), "0D" is hex 13 (hotel), and "zz" stays 0 (home).
     */
    public static String getKeyCategoryName(String category, Context context) {
        int typ = 0;
        if (TslBluetoothManager.DEBUG_LOG())
            Log.d("BluetoothGatt", "Before Parse Result:" + category);
        // "[0-9]*" also matches an empty string, and Integer.valueOf("") then throws
        // NumberFormatException.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(category);
        if (isNum.matches()) {
            typ = Integer.valueOf(category);
        } else {
            pattern = Pattern.compile("[0-9a-fA-F]+");
            isNum = pattern.matcher(category);
            if (isNum.matches()) {
                typ = Integer.parseInt(category, 16);
            }
        }

        if (TslBluetoothManager.DEBUG_LOG())
            Log.d("BluetoothGatt", "Parse Result:" + typ);
        String result;
        switch (typ) {
            case 0:
                result = context.getString(R.string.device_cate_home);
                break;
            case 13: // 酒店门锁
                result = context.getString(R.string.key_cate_hotel);
                break;
            case 9://大厦门锁
                result = context.getString(R.string.key_cate_gate);
                break;
            case 6: //小区门锁
                result = context.getString(R.string.key_cate_village);
                break;
            case 1: // 电动车锁
                result = context.getString(R.string.motorcycle);
                break;
            case 5: // 办公室门锁
                result = context.getString(R.string.device_cate_office);
                break;
            case 10: // 车位地针锁
                result = context.getString(R.string.key_cate_garage);
                break;
            case 4:
                result = context.getString(R.string.safe_deposit_box);
                break;
            case 11:
                result = context.getString(R.string.access_control);
                break;

            // Unmapped codes return the raw category text when debug logging is on, and the
            // localized unknown label otherwise.
            default:

                if (TslBluetoothManager.DEBUG_LOG()) {
                    result = category;
                } else {
                    result = context.getString(R.string.unknown_type);
                }
                break;

        }
        return result;
    }

    /**
     * 解密蓝牙秘钥 including mcu UniqueKey、AccessPwd and  longAuthorCode
     *
     * @param cipherTxt 64位密文
     */
    public static TerminusCipherToKeyEntity resolveRemoteCipher(String cipherTxt) {
        // Requires exactly 64 characters with no spaces. Each 16-character block is decrypted
        // separately with the same fixed key string, and the results are concatenated. The
        // decrypted text must be at least 50 characters long, and anything past offset 50 is
        // ignored.
        if (TextUtils.isEmpty(cipherTxt) || cipherTxt.contains(" ") || cipherTxt.length() != 64) {
            throw new IllegalArgumentException("解密的字符串不能为空，不能包含空格并且长度要等于64 ： " + cipherTxt);
        }

        String secDeStr1 = cipherTxt.substring(0, 16);
        String secDeStr2 = cipherTxt.substring(16, 32);
        String secDeStr3 = cipherTxt.substring(32, 48);
        String secDeStr4 = cipherTxt.substring(48, 64);


        String decString1 = Unit8.DecryStrHex(secDeStr1, "1986102920120303");
        String decString2 = Unit8.DecryStrHex(secDeStr2, "1986102920120303");
        String decString3 = Unit8.DecryStrHex(secDeStr3, "1986102920120303");
        String decString4 = Unit8.DecryStrHex(secDeStr4, "1986102920120303");

        String decCipher = decString1 + decString2 + decString3 + decString4;
        // The first twelve decrypted characters become six colon-separated pairs. For example,
        // "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
        String address = decCipher.substring(0, 2) + ":" + decCipher.substring(2, 4) + ":" + decCipher.substring(4, 6) + ":"
                + decCipher.substring(6, 8) + ":" + decCipher.substring(8, 10) + ":" + decCipher.substring(10, 12);
        String mcuId = decCipher.substring(36, 42);
        // The decrypted text is sliced at fixed offsets: 12 to 36 is the secret, 36 to 42 the MCU
        // id, 42 to 48 the access password, and 48 to 50 the long author code.
        String secretKey = decCipher.substring(12, 36);
        String accessPwd = decCipher.substring(42, 48);
        String longAuthorCode = decCipher.substring(48, 50);

        return new TerminusCipherToKeyEntity(address, mcuId, secretKey, accessPwd, longAuthorCode);
    }

    /**
     * Decrypts the four blocks as resolveRemoteCipher does, then keeps offsets 0 to 36, 44 to 50
     * and 50 to 56 and drops 36 to 44. It re-encrypts the result in four blocks with the same key.
     * Bad input throws RuntimeException here, where resolveRemoteCipher throws
     * IllegalArgumentException.
     */
    public static String decodeCipher(String cipherTxt) {
        if (TextUtils.isEmpty(cipherTxt) || cipherTxt.contains(" ") || cipherTxt.length() != 64) {
            throw new RuntimeException("解密的字符串不能为空，不能包含空格并且长度要等于64 ： " + cipherTxt);
        }

        String secDeStr1 = cipherTxt.substring(0, 16);
        String secDeStr2 = cipherTxt.substring(16, 32);
        String secDeStr3 = cipherTxt.substring(32, 48);
        String secDeStr4 = cipherTxt.substring(48, 64);


        String decString1 = Unit8.DecryStrHex(secDeStr1, "1986102920120303");
        String decString2 = Unit8.DecryStrHex(secDeStr2, "1986102920120303");
        String decString3 = Unit8.DecryStrHex(secDeStr3, "1986102920120303");
        String decString4 = Unit8.DecryStrHex(secDeStr4, "1986102920120303");

        String decCipher = decString1 + decString2 + decString3 + decString4;
        String mac = decCipher.substring(0, 12);
        String secret = decCipher.substring(12, 36);
        String date = decCipher.substring(44, 50);
        String lockType = decCipher.substring(50, 56);

        // The parts are 12 + 24 + 6 + 6 = 48 characters, and the 16 zeros pad the text to exactly
        // 64, the four 16-character blocks split off below.
        String reDecCipher = mac + secret + date + lockType + "0000000000000000";

        secDeStr1 = reDecCipher.substring(0, 16);
        secDeStr2 = reDecCipher.substring(16, 32);
        secDeStr3 = reDecCipher.substring(32, 48);
        secDeStr4 = reDecCipher.substring(48, 64);


        String encString1 = Unit8.EncryStrHex(secDeStr1, "1986102920120303");
        String encString2 = Unit8.EncryStrHex(secDeStr2, "1986102920120303");
        String encString3 = Unit8.EncryStrHex(secDeStr3, "1986102920120303");
        String encString4 = Unit8.EncryStrHex(secDeStr4, "1986102920120303");
        return encString1 + encString2 + encString3 + encString4;
    }

    /**
     * The key must be a stored lock address with colons. Only the first 64 characters of the
     * assembled text are encrypted. The 12-character MAC plus the 32-character constant put the
     * secret at offset 44, so only its first 20 characters fit, and anything beyond is dropped.
     */
    public static String getCipherTxtForRemote(Context context, String key) {
        TerminusKeysDB helper = TerminusKeysDB.getInstance(context);
        PairLockResponse bean = helper.getKeyBean(key);
        String mac = key.replaceAll(":", "");
        String cipher = mac + "0001800112349876ACBD888800000000" + bean.getSecret() + bean.getMacAddressIndex() + "00000000";
        String secDeStr1 = cipher.substring(0, 16);
        String secDeStr2 = cipher.substring(16, 32);
        String secDeStr3 = cipher.substring(32, 48);
        String secDeStr4 = cipher.substring(48, 64);

        String encString1 = Unit8.EncryStrHex(secDeStr1, "1986102920120303");
        String encString2 = Unit8.EncryStrHex(secDeStr2, "1986102920120303");
        String encString3 = Unit8.EncryStrHex(secDeStr3, "1986102920120303");
        String encString4 = Unit8.EncryStrHex(secDeStr4, "1986102920120303");

        return encString1 + encString2 + encString3 + encString4;
    }

    /**
     * Plaintext layout: colon-free MAC, UUID, secret, six-character index ("000000" when missing
     * or the wrong length), two-digit category and a yyMMddHHmm timestamp in the default time
     * zone. The text is right-padded with zeros to 64 characters, and anything longer is cut at 64
     * by the substrings.
     */
    public static String getCipherTxtForEmpower(Context context, String key) {
        TerminusKeysDB helper = TerminusKeysDB.getInstance(context);
        PairLockResponse bean = helper.getKeyBean(key);
        String recordType = String.valueOf(bean.getLockCategory());
        String macAddressIndex;
        if (TextUtils.isEmpty(bean.getMacAddressIndex()) || bean.getMacAddressIndex().length() != 6)
            macAddressIndex = "000000";
        else macAddressIndex = bean.getMacAddressIndex();

        String mac = key.replace(":", "");
        String end = new SimpleDateFormat("yyMMddHHmm").format(new Date(System.currentTimeMillis()));
        if (TextUtils.isEmpty(recordType)) recordType = "0";
        // A single-digit category is zero-padded. For example, category 6 becomes "06" and then,
        // with the ten-digit timestamp, 12 characters.
        if (recordType.length() == 1) {
            recordType = "0" + recordType;
        }
        recordType += end;
        String cipher = mac + bean.getUUID() + bean.getSecret() + macAddressIndex + recordType;

        int length = cipher.length();
        if (length <= 64) {
            for (int i = 0; i < 64 - length; i++) {
                cipher += "0";
            }
        }
        String secDeStr1 = cipher.substring(0, 16);
        String secDeStr2 = cipher.substring(16, 32);
        String secDeStr3 = cipher.substring(32, 48);
        String secDeStr4 = cipher.substring(48, 64);

        String encString1 = Unit8.EncryStrHex(secDeStr1, "1986102920120303");
        String encString2 = Unit8.EncryStrHex(secDeStr2, "1986102920120303");
        String encString3 = Unit8.EncryStrHex(secDeStr3, "1986102920120303");
        String encString4 = Unit8.EncryStrHex(secDeStr4, "1986102920120303");

        return encString1 + encString2 + encString3 + encString4;
    }

    /**
     * A 16-character address gives its first four plus its last four characters, so
     * "0123456789ABCDEF" gives "0123CDEF". Otherwise the colons are stripped and the last four
     * characters are kept, so "AA:BB:CC:DD:EE:FF" gives "EEFF". An empty result gives "TSL_", and
     * one to three characters make substring throw.
     */
    public static String getPairDefaultName(String address) {
        String name;
        if (address.length() == 16) {
            name = address.substring(0, 4) + address.substring(address.length() - 4);
        } else {
            address = address.replace(":", "");
            if (TextUtils.isEmpty(address)) {
                name = "TSL_";
            } else {
                name = address.substring(address.length() - 4);
            }
        }
        return name;
    }

    /**
     * 根据密码算法计算一次性授权密码
     *
     * @param outParams 输出：[0] 授权密码，[1] 剩余可授权次数
     * @return 0：成功；-1：传入数组长度不足；-2：数据库无对应的Bean；-3：已经授权过超过最大次数；-4：未同步的授权次数已达上限
     */
    public static int getOneTimeAuthorzationString(Context context, String address, String[] outParams) {
        // Builds a digit password from the stored secret, the chip id, the auth id and an
        // incremented count, then stores the new count. Limits: a stored local count of 255 or
        // more returns -3. If local minus synced count is 10 or more, the method returns -4.
        if (outParams.length < 2)
            return -1;

        TerminusKeysDB helper = TerminusKeysDB.getInstance(context);
        PairLockResponse bean = helper.getKeyBean(address);
        if (null == bean) {
            return -2;
        }

        int localAuthCount = bean.getLocalAuthCount();
        int authCount = bean.getAuthCount();
        if (localAuthCount >= 255) {
            return -3;
        }
        // Counts authorizations made locally but not yet synced. For example, local 5 and synced 2
        // give 3, and outParams[1] then reports "7".
        int remoteCount = localAuthCount - authCount;
        if (remoteCount >= 10) {
            return -4;
        }


        String securityKey = bean.getSecret();
        // 真实授权次数
        int authorCount = localAuthCount < 3 ? 3 : localAuthCount;
        authorCount += 1;

        String key51Hex = bean.getChipId();
        String key52Hex = bean.getAuthId();
        key51Hex = key51Hex.toLowerCase();
        key52Hex = key52Hex.toLowerCase();

        // The slots are one per secret character, then three count digits, then one check digit.
        // Each secret character must be a decimal digit, or Short.parseShort throws.
        int[] pwd = new int[securityKey.length() + 4];
        for (int i = 0; i < pwd.length; i++) {
            if (i < securityKey.length()) {
                pwd[i] = Short.parseShort(securityKey.charAt(i) + "");
            } else {
                pwd[i] = 0;
            }
        }
        // The count fills the three slots right-aligned. For example, 8 gives 0,0,8, 42 gives
        // 0,4,2 and 123 gives 1,2,3. The -3 guard keeps the count at most 255, so three digits
        // always suffice.
        if (authorCount < 10) {
            pwd[securityKey.length() + 2] = authorCount;
        } else if (authorCount < 100) {
            pwd[securityKey.length() + 1] = authorCount / 10;
            pwd[securityKey.length() + 2] = authorCount % 10;
        } else {
            pwd[securityKey.length()] = authorCount / 100;
            pwd[securityKey.length() + 1] = authorCount % 100 / 10;
            pwd[securityKey.length() + 2] = authorCount % 10;
        }

        // The chip-id bytes are rotated right by count mod 12. For example, count 14 rotates them
        // two places.
        int k1 = authorCount % 12;
        // Both ids are parsed as two-hex-digit bytes. The chip id must give at least as many bytes
        // as the auth id and as the secret has digits, because later loops index it by those
        // lengths.
        int[] k51Temp = new int[key51Hex.length() / 2];
        for (int j = 0; j < k51Temp.length; j++) {
            k51Temp[j] = Integer.parseInt(key51Hex.substring(j * 2, j * 2 + 2) + "", 16);
        }
        rotateRight(k51Temp, k1);
        int[] k52Temp = new int[key52Hex.length() / 2];
        for (int j = 0; j < k52Temp.length; j++) {
            k52Temp[j] = Integer.parseInt(key52Hex.substring(j * 2, j * 2 + 2) + "", 16);
        }
        for (int j = 0; j < k52Temp.length; j++) {
            k51Temp[j] = k51Temp[j] + k52Temp[j];
            k51Temp[j] = k51Temp[j] & 0xFF;
        }
        for (int j = 0; j < securityKey.length(); j++) {
            pwd[j] = pwd[j] + k51Temp[j];
            pwd[j] = pwd[j] & 0xFF;
            // Each secret digit is shifted by its key byte, masked to 8 bits and reduced mod 9.
            // For example, digit 5 with byte 0xFA gives 255, and 255 mod 9 is 3.
            pwd[j] = pwd[j] % 9;
        }
        // The final slot is the XOR of every earlier slot, including the raw count digits, reduced
        // mod 9.
        pwd[pwd.length - 1] = 0;
        for (int i = 0; i < pwd.length - 1; i++) {
            pwd[pwd.length - 1] = pwd[pwd.length - 1] ^ pwd[i];
        }
        pwd[pwd.length - 1] = pwd[pwd.length - 1] % 9;
        String returnStr = "";
        for (int i = 0; i < pwd.length; i++) {
            // Every slot is emitted followed by three spaces, including the last one.
            returnStr += pwd[i] + "   ";
        }
        // The new count is stored on every successful call, so the next call derives a different
        // password. The remaining figure reported below comes from the counts read before this
        // update.
        helper.updateLocalAuthorTimesByLockAddress(address, authorCount);
        outParams[0] = returnStr;
        outParams[1] = (10 - remoteCount) + "";
        return 0;
    }


    /**
     * 根据密码算法计算居家授权密码
     */
    public static String getPermanentAuthorzationString(Context context, String address) {
        // Uses the same slot layout, count digits and check digit as the one-time method. Here the
        // chip-id bytes are added to the secret digits without rotation, no count is stored and no
        // limit applies. A missing bean returns null.
        TerminusKeysDB helper = TerminusKeysDB.getInstance(context);
        PairLockResponse bean = helper.getKeyBean(address);
        if (null == bean) {
            return null;
        }

        String securityKey = bean.getSecret();
        int authorCount = bean.getLocalAuthCount() < 3 ? 3 : bean.getLocalAuthCount();
        authorCount++;
        String key51Hex = bean.getChipId();
        String key52Hex = bean.getAuthId();
        key51Hex = key51Hex.toLowerCase();
        key52Hex = key52Hex.toLowerCase();

        int[] password = new int[securityKey.length() + 4];
        for (int i = 0; i < password.length; i++) {
            if (i < securityKey.length()) {
                password[i] = Short.parseShort(securityKey.charAt(i) + "");
            } else {
                password[i] = 0;
            }
        }
        if (authorCount < 10) {
            password[securityKey.length() + 2] = authorCount;
        } else if (authorCount < 100) {
            password[securityKey.length() + 1] = authorCount / 10;
            password[securityKey.length() + 2] = authorCount % 10;
        } else {
            password[securityKey.length()] = authorCount / 100;
            password[securityKey.length() + 1] = authorCount % 100 / 10;
            password[securityKey.length() + 2] = authorCount % 10;
        }

        int[] key51Temp = new int[key51Hex.length() / 2];
        for (int j = 0; j < key51Temp.length; j++) {
            key51Temp[j] = Integer.parseInt(key51Hex.substring(j * 2, j * 2 + 2) + "", 16);
        }
        int[] key52Temp = new int[key52Hex.length() / 2];
        for (int j = 0; j < key52Temp.length; j++) {
            key52Temp[j] = Integer.parseInt(key52Hex.substring(j * 2, j * 2 + 2) + "", 16);
        }
        for (int j = 0; j < securityKey.length(); j++) {
            password[j] = password[j] + key51Temp[j];
            password[j] = password[j] & 0xFF;
            password[j] = password[j] % 9;
        }
        password[password.length - 1] = 0;
        for (int i = 0; i < password.length - 1; i++) {
            password[password.length - 1] = password[password.length - 1] ^ password[i];
        }
        password[password.length - 1] = password[password.length - 1] % 9;
        String returnStr = "";
        // Only the first six slots are emitted, each followed by three spaces.
        for (int i = 0; i < 6; i++) {
            returnStr += password[i] + "   ";
        }
        return returnStr;
    }

    /**
     * Performs n single-step right rotations in place, costing n times the array length. For
     * example, [1,2,3] with n = 1 becomes [3,1,2]. With n = 0 the array is unchanged, and an empty
     * array with n greater than 0 throws.
     */
    private static void rotateRight(int a[], int n) {
        int i, j, t;
        for (i = 0; i < n; i++) {
            t = a[a.length - 1];
            for (j = a.length - 1; j > 0; j--)
                a[j] = a[j - 1];
            a[0] = t;
        }
    }


    /**
     * 根据密码算法计算自动上锁设置数据
     */
    public static String getUpgradAutoLockData(Context context, String address, boolean isAutoLock) {
        // The plaintext is "9", the secret, padding zeros, and the yyMMddHH hour stamp twice, with
        // fixed filler ending in "7". Its length is the secret length plus 42, so the secret needs
        // at least six characters to reach the 48 characters split into three blocks. The key is
        // the secret twice plus its first four characters: a six-character secret gives a
        // 16-character key.
        TerminusKeysDB helper = TerminusKeysDB.getInstance(context);
        PairLockResponse bean = helper.getKeyBean(address);
        String secretKey = bean.getSecret();
        String time = new SimpleDateFormat("yyMMddHH").format(new Date(System.currentTimeMillis()));
        String setAutoLockOrNot = isAutoLock ? "FF" : "20";
        String data00 = "9" + secretKey + "0" + "0000" + "0000";
        String data01 = data00 + time + "0" + "0000" + "0000" + time + "00" + "0000" + "7";

        String secDeStr1 = data01.substring(0, 16);
        String secDeStr2 = data01.substring(16, 32);
        String secDeStr3 = data01.substring(32, 48);
        String encString1 = Unit8.EncryStrHex(secDeStr1, secretKey + secretKey + secretKey.substring(0, 4));
        String encString2 = Unit8.EncryStrHex(secDeStr2, secretKey + secretKey + secretKey.substring(0, 4));
        String encString3 = Unit8.EncryStrHex(secDeStr3, secretKey + secretKey + secretKey.substring(0, 4));
        // The three encrypted blocks are followed by "0000", the flag byte ("FF" when auto-lock is
        // on, "20" when off) and ten zeros.
        return encString1 + encString2 + encString3 + "00" + "00" + setAutoLockOrNot + "0000000000";
    }

    /**
     * Returns a new array with bt1's bytes first, then bt2's. Neither input is changed, and a null
     * argument throws.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }


}
