/*
 * A placeholder list row without an id that carries only a heightRatio value.
 */
package com.fennoria.ui.fragments.data;

public class DummySpacerListData extends ListData {
    public final double heightRatio;

    public DummySpacerListData(double heightRatio) {
        super(Type.DUMMY_SPACER, -1);
        this.heightRatio = heightRatio;
    }
}
