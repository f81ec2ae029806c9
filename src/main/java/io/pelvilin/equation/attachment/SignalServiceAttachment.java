package io.pelvilin.equation.attachment;

/** An attachment either as a local stream to upload or as a pointer to uploaded bytes. */
public abstract class SignalServiceAttachment {

    public abstract boolean isStream();

    /**
     * Check isStream first, since the cast throws ClassCastException on the other kind.
     */
    public SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
