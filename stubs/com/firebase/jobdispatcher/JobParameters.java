// Stand-in for Firebase JobDispatcher's job parameters (not served): the tag of the job that runs.
package com.firebase.jobdispatcher;

public class JobParameters {

    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
