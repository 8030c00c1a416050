package com.qihoo.antispam.holmes.events;

/**
 * The lock a fetch of the cloud config would be awaited on. Nothing waits on it: the scheduler
 * runs the config fetch before the upload on each tick instead.
 */
public class ConditionLock {
}
