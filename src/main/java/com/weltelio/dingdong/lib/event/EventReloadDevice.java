/*
 * Empty event class; an instance carries no payload, only its type.
 */
package com.weltelio.dingdong.lib.event;

public class EventReloadDevice {
}
