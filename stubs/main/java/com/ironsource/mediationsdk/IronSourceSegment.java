/*
 * Stand-in for the IronSource SDK's user segment (see IronSource): it only keeps the age it is given.
 */
package com.ironsource.mediationsdk;

public class IronSourceSegment {

    int mAge;

    public void setAge(int age) {
        mAge = age;
    }
}
