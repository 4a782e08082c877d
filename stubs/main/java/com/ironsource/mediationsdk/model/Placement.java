/*
 * Stand-in for the IronSource SDK's placement (see IronSource): the placement's name.
 */
package com.ironsource.mediationsdk.model;

public class Placement {

    private final String mPlacementName;

    public Placement(String placementName) {
        mPlacementName = placementName;
    }

    @Override
    public String toString() {
        return mPlacementName;
    }
}
