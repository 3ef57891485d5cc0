/*
 * Declares an empty public class with no members of its own.
 */
package fenbevio.saalbachhinterglemm;

public class DataBindingTriggerClass {
}
