// Stand-in for the IM library's message content base class, in memory; not the real library.
package io.rong.imlib.model;

/**
 * A message body. Subclasses carry {@link io.rong.imlib.MessageTag} and a public (byte[])
 * constructor that reads back what {@link #encode()} wrote; the IM stand-in decodes with it.
 */
public abstract class MessageContent {
    /**
     * Only encode() is declared here; the library's MessageContent also implements Android's
     * Parcelable.
     */
    public abstract byte[] encode();
}
