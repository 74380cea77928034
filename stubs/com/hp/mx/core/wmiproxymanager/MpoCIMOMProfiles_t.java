// Stand-in for the management program's profile interface, which CIMUtil implements
// and whose members it does not use.
package com.hp.mx.core.wmiproxymanager;

public interface MpoCIMOMProfiles_t {
}
