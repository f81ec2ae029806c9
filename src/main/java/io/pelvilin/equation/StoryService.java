package io.pelvilin.equation;

/** Stories: handed to the bridge and the content processor; nothing calls into it yet. */
public class StoryService {
}
