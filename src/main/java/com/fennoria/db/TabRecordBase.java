package com.fennoria.db;

/**
 * did と row_type を持つリスト要素の基底クラス
 */
public abstract class TabRecordBase {
    /**
     * getDidOfFirstNItem reads only these two values, so any list element type works.
     */
    public abstract long getDid();

    public abstract int getRowType();
}
