package com.peldavo.touchclass.lib.tag;

/**
 * A person tagged in a comment: name shown in the token, email sent with it.
 */
public class Contact {

    private final String mName;
    private final String mEmail;
    private final String mImageUrl;

    public Contact(String name, String email, String imageUrl) {
        mName = name;
        mEmail = email;
        mImageUrl = imageUrl;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public String toString() {
        return mName;
    }
}
