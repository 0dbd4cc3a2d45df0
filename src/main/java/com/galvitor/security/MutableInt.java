package com.galvitor.security;

/**
 * An int that a call fills in for its caller, such as the error of a security call (0 means
 * success).
 */
public class MutableInt extends JNISecurity.MutableErr {

    @Override
    public String toString() {
        return Integer.toString(GetValue());
    }
}
