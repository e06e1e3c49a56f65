// Stand-in for Chilkat's CkEmail (a licensed native library that no registry serves): a message
// with the fields this app sets.
package com.chilkatsoft;

public class CkEmail {
    private String from;
    private String to;
    private String subject;
    private String body;

    public void put_From(String from) {
        this.from = from;
    }

    /**
     * Ignores name and keeps one address; Chilkat adds each recipient.
     */
    public void AddTo(String name, String address) {
        this.to = address;
    }

    public void put_Subject(String subject) {
        this.subject = subject;
    }

    public void put_Body(String body) {
        this.body = body;
    }
}
