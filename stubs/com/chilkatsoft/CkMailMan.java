// Stand-in for Chilkat's CkMailMan (a licensed native library that no registry serves): only the
// members this app calls. UnlockComponent is a licence check that this stand-in never passes, so
// the component stays locked and SendEmail always refuses with an error text.
package com.chilkatsoft;

public class CkMailMan {
    private String smtpHost;
    private String lastErrorText = "";

    public boolean UnlockComponent(String unlockCode) {
        lastErrorText = "UnlockComponent: the unlock code is not valid";
        return false;
    }

    public void put_SmtpHost(String host) {
        smtpHost = host;
    }

    public boolean SendEmail(CkEmail email) {
        lastErrorText = "SendEmail: the component is not unlocked; nothing was sent to " + smtpHost;
        return false;
    }

    public String lastErrorText() {
        return lastErrorText;
    }
}
