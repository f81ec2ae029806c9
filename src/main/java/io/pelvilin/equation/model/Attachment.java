package io.pelvilin.equation.model;

import java.nio.file.Path;

/** A local file to send. */
public record Attachment(Path path) {

    /**
     * Returns the same value as the record's own path() accessor.
     */
    public Path getPath() {
        return path;
    }
}
