/*
 * Querying types as bit flags that can be OR-ed together, so 3 means anonymous plus normal.
 */
package org.brivobex.data.consumer.domain;

public final class QueryingType {

    public final static byte typeNone = 0b0000;
    public final static byte typeNormal = 0b0001;
    public final static byte typeAnonymous = 0b0010;
    public final static byte typeCredit = 0b0100;

    private QueryingType() {
    }
}
