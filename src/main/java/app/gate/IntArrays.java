package app.gate;

public abstract class IntArrays
{

    public static final int[] values = { 1, 2, 3, 4 };

    // Returns a copy of the first length entries of values
    public static int[] copyPrefix(int length) {
        // length must be between 0 and values.length (4): a negative length throws
        // NegativeArraySizeException, and length above 4 makes arraycopy throw
        // IndexOutOfBoundsException.
        int[] prefix = new int[length];
        System.arraycopy(values, 0, prefix, 0, length);
        return prefix;
    }

}
