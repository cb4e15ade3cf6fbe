/*
 * Models an Instagram JSON response for Gson: a meta block with status code and error text, a list
 * of media entries and paging cursors. @SerializedName maps the snake_case keys to the camelCase
 * fields.
 */
package com.bridaren.mood.model.social;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class InstagramResponse {

    public Meta meta;
    public List<Data> data;
    public Pagination pagination;

    public class Meta {

        public int code;

        @SerializedName(value = "error_type")
        public String errorType;

        @SerializedName(value = "error_message")
        public String errorMessage;
    }

    public class Pagination {

        @SerializedName(value = "next_max_id")
        public String nextMaxId;

        @SerializedName(value = "next_url")
        public String nextUrl;
    }

    public class Data {

        public String id;
        public Caption caption;

        @SerializedName(value = "created_time")
        public String createdTime;

        public class Caption {

            public String text;
        }

        /**
         * Reads createdTime as whole seconds and multiplies it by 1000 for Date's milliseconds, so
         * "1500000000" becomes 1500000000000 ms.
         */
        public Date getCreatedTime() {

            Date date;
            try {
                // created_time is given in seconds
                date = new Date(Long.parseLong(createdTime) * 1000L);
            } catch (Exception e) {
                // Any parse failure, including a null or non-numeric createdTime, prints the trace
                // and falls back to the current time, so the method never returns null.
                e.printStackTrace();
                date = new Date();
            }
            return date;
        }
    }
}
