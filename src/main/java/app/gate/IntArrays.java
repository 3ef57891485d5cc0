package app.gate;

public abstract class IntArrays
{

    public static final int[] values = { 1, 2, 3, 4 };

    // Returns a copy of the first i entries of values
    public static int[] copyPrefix(int i) {
        // i must be between 0 and values.length (4): a negative i throws
        // NegativeArraySizeException, and i above 4 makes arraycopy throw
        // IndexOutOfBoundsException.
        int[] iArr = new int[i];
        System.arraycopy(values, 0, iArr, 0, i);
        return iArr;
    }

}
