package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Firebase stand-ins that do real work: config values, documents, jobs, the install token, links. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStandInsTest {

    @Test
    public void remoteConfigReadsItsDefaultsAndUnsetKeysAsFirebaseDefaults() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("liveChatConnectionPingInterval", 45L);
        defaults.put("Android_voice_chat_nps_check", true);
        defaults.put("gameUids", "g1,g2");
        config.setDefaultsAsync(defaults);
        config.fetchAndActivate();

        assertEquals(45L, config.getLong("liveChatConnectionPingInterval"));
        assertTrue(config.getBoolean("Android_voice_chat_nps_check"));
        assertEquals("g1,g2", config.getString("gameUids"));
        assertEquals(0L, config.getLong("gameUids"));
        assertEquals(0L, config.getLong("liveChatEntityExpireDuration"));
        assertFalse(config.getBoolean("unset"));
        assertEquals("", config.getString("unset"));
        config.setDefaultsAsync(new HashMap<>());
    }

    public static class Game {
        @Exclude
        public String uid = "";
        private String message = "";
        private float probability = 1f;
    }

    @Test
    public void firestoreKeepsDocumentsAndReadsThemIntoObjects() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("message", "Event today");
        data.put("probability", 0.5d);
        data.put("uid", "ignored");
        data.put("extra", 1);
        db.collection("customized_games").document("game1").set(data);
        final DocumentSnapshot[] read = new DocumentSnapshot[2];
        db.collection("customized_games").document("game1").get().addOnSuccessListener(d -> read[0] = d);
        db.collection("customized_games").document("none").get().addOnSuccessListener(d -> read[1] = d);
        shadowOf(Looper.getMainLooper()).idle();

        Game game = read[0].toObject(Game.class);
        assertEquals("game1", read[0].getId());
        assertEquals("Event today", game.message);
        assertEquals(0.5f, game.probability, 0f);
        assertEquals("", game.uid);
        assertFalse(read[1].exists());
        assertNull(read[1].toObject(Game.class));
    }

    public static class HelloJob extends JobService {
        @Override
        public boolean onStartJob(JobParameters job) {
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters job) {
            return false;
        }
    }

    @Test
    public void jobDispatcherSchedulesEachTagOnceInItsWindow() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        for (int start : new int[] {100, 200}) {
            dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(HelloJob.class).setTag("DAY1")
                    .setLifetime(Lifetime.FOREVER).setTrigger(Trigger.executionWindow(start, start + 180))
                    .setReplaceCurrent(true).build());
        }

        List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(HelloJob.class.getName(), job.getService().getClassName());
        assertEquals("DAY1", job.getExtras().getString("firebase_jobdispatcher_tag"));
        assertEquals(200_000L, job.getMinLatencyMillis());
        assertEquals(380_000L, job.getMaxExecutionDelayMillis());
        assertTrue(job.isPersisted());
    }

    @Test
    public void instanceIdTokenIsMadeOnceAndKeptForTheInstall() {
        InstanceIdResult first = FirebaseInstanceId.getInstance().getInstanceId().getResult();
        InstanceIdResult second = FirebaseInstanceId.getInstance().getInstanceId().getResult();

        assertFalse(first.getToken().isEmpty());
        assertEquals(first.getToken(), second.getToken());
        assertTrue(first.getToken().startsWith(first.getId() + ":"));
    }

    @Test
    public void dynamicLinkIsTheLinkParameterOfTheIntentsUrl() {
        Intent dynamic = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/?link=https%3A%2F%2Fapp.example%2Fgroup%2Fg1&apn=x"));
        Intent plain = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/group/g1"));
        Task<PendingDynamicLinkData> none = FirebaseDynamicLinks.getInstance().getDynamicLink(plain);

        assertEquals(Uri.parse("https://app.example/group/g1"),
                FirebaseDynamicLinks.getInstance().getDynamicLink(dynamic).getResult().getLink());
        assertTrue(none.isSuccessful());
        assertNull(none.getResult());
    }
}
