/**
 * Decodes a little-endian 16-bit value from bytes, and splits a string on a literal delimiter into
 * an array sized to the pieces found, keeping that count in a static field each call resets.
 */
public final class TextUtils {
    // Reads an unsigned 16-bit little-endian value at the given offset.
    public static int readShortLe(byte[] data, int offset) {
        return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
    }

    private static int count;

    public static String[] split(String input, String delimiter){
        int inputLength = input.length();
        // Sized by input length, which is never fewer than the pieces found.
        String[] parts = new String[inputLength];
        if(inputLength <= 0)
            return parts;
        for(int i = 0; i < parts.length; i++)
            parts[i] = "";
        int delimiterLength = delimiter.length();
        count = 0;
        int from = 0;
        int to = input.indexOf(delimiter, 0);
        while((from < inputLength) & (to >= 0)){
            parts[count] = input.substring(from, to);
            count++;
            from = to + delimiterLength;
            to = input.indexOf(delimiter, from);
        }
        // Trailing text counts only if non-empty, so "a,,b," split on "," gives "a", "", "b".
        if(from < inputLength){
            parts[count] = input.substring(from, inputLength);
            count++;
        }
        String[] result = new String[count];
        for(int i = 0; i < count; i++)
            result[i] = parts[i];
        return result;
    }
}
