package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

/** Held around each send. */
public class LockImpl extends ReentrantLock {
}
