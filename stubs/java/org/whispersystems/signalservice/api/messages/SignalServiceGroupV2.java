// Stand-in for the messaging service library: a group context; here only a parameter type.
package org.whispersystems.signalservice.api.messages;

public class SignalServiceGroupV2 {
}
