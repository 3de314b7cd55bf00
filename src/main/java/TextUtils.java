public final class TextUtils {
    // Reads an unsigned 16-bit little-endian value at the given offset.
    public static int readShortLe(byte[] data, int offset) {
        return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
    }

    private static int count;

    public static String[] split(String p_aStrInputL, String pDelimiter){
        int nInputLen = p_aStrInputL.length();
        String[] aStrInputL = new String[nInputLen];
        if(nInputLen <= 0)
            return aStrInputL;
        for(int i = 0; i < aStrInputL.length; i++)
            aStrInputL[i] = "";
        int nDelimiterLen = pDelimiter.length();
        count = 0;
        int nFrom = 0;
        int nTo = p_aStrInputL.indexOf(pDelimiter, 0);
        while((nFrom < nInputLen) & (nTo >= 0)){
            aStrInputL[count] = p_aStrInputL.substring(nFrom, nTo);
            count++;
            nFrom = nTo + nDelimiterLen;
            nTo = p_aStrInputL.indexOf(pDelimiter, nFrom);
        }
        if(nFrom < nInputLen){
            aStrInputL[count] = p_aStrInputL.substring(nFrom, nInputLen);
            count++;
        }
        String[] aStrRetVal = new String[count];
        for(int i = 0; i < count; i++)
            aStrRetVal[i] = aStrInputL[i];
        return aStrRetVal;
    }
}
