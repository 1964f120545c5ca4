/*
 * Raised with the unavailableBlockChainSynchronize code and an empty message.
 */
package org.brivobex.data.consumer.exceptions;

public class BlockChainSynchronizeUnavailableException extends QueryingException {
    public BlockChainSynchronizeUnavailableException() {
        super(BizStatusCode.unavailableBlockChainSynchronize, "");
    }
}
