package com.bridaren.mood.model.social;

import java.util.Date;

/**
 * One Facebook post: its Graph id, its text and when it was posted.
 */
public class FbPost {

    public String id;
    public String status;
    public Date createdTime;

    public FbPost(String id, String status, Date createdTime) {
        this.id = id;
        this.status = status;
        this.createdTime = createdTime;
    }
}
