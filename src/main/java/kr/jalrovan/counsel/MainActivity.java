/*
 * Drives the single screen of a counselling-recording client. It links the device with an 8-digit
 * code, starts a phone call or a face-to-face recording for a named customer once consent is
 * recorded, and then finds, confirms and uploads the matching audio. screen() builds the whole
 * layout in code and runs again whenever the stored link token differs from screenToken. While
 * resumed, renderStatus() re-runs every 700 ms and sets visibility and enabled state from the
 * current job in Store. Lifecycle callbacks, permission results, the document picker and the
 * confirmation dialogs each advance the job's phase and hand it to UploadTask or RecordingService.
 * Background threads post results back with runOnUiThread and first check that the job and account
 * are unchanged.
 */
package kr.jalrovan.counsel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view references and transient flags live only in this instance; apart from Store, only the
 * draft fields copied in onSaveInstanceState survive recreation.
 */
public final class MainActivity extends Activity {
    /**
     * Request code used by every requestPermissions call here; onRequestPermissionsResult does not
     * check it.
     */
    private static final int PERMISSIONS = 10;
    /**
     * Request code of the audio picker; onActivityResult ignores results carrying any other code.
     */
    private static final int DOCUMENT = 11;
    /**
     * Shown both above the consent checkbox on the main screen and inside the incoming-recording
     * confirmation dialog.
     */
    private static final String CONSENT = "상담 내용은 녹음되며 AI가 상담일지를 작성합니다. 동의하십니까?";

    /**
     * Created during instance construction on the main thread, so every runnable posted here runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Token the current layout was built for; onResume and renderStatus compare it with
     * store.token() and rebuild the screen when they differ, and an empty value selects the link
     * screen.
     */
    private String screenToken = "";
    private LinearLayout column;
    private TextView status;
    /**
     * True while the system picker is open; kept in the saved bundle so that a recreated activity
     * still suppresses the automatic upload in onResume.
     */
    private boolean pickingDocument;
    /**
     * Blocks a second link request while the network thread from link() is still running.
     */
    private boolean linking;
    /**
     * Set for 1500 ms after the recording service is started; every guard treats it like an active
     * recording, and it stops onResume from failing a fresh recording job.
     */
    private boolean startingRecording;
    private boolean resumed;
    /**
     * Set only when this instance placed the call; after a process restart it is false, and
     * onResume then asks the user to pick the file instead of watching the audio mode.
     */
    private boolean launchedHere;
    /**
     * The input fields are null on the link screen; screen() resets them before each rebuild.
     */
    private EditText code;
    private EditText devicePhone;
    private EditText name;
    private EditText phone;
    private CheckBox consent;
    private Button update;
    private Button call;
    private Button face;
    private Button stop;
    private Button retry;
    private Button choose;
    private Button archive;
    private LinearLayout candidates;
    private Button next;
    private LinearLayout savedJobs;
    private LinearLayout inbox;
    private Button reconnect;
    private Store store;
    /**
     * Consult mode waiting for a permission result; empty means nothing is waiting.
     */
    private String deferred = "";
    /**
     * Set by onActivityResult, which runs before the following onResume, so that returning from
     * the picker does not also trigger an automatic upload.
     */
    private boolean skipResume;
    /**
     * Fingerprints of what was last drawn; renderStatus rebuilds a list only when its fingerprint
     * changes, and screen() clears them to force a full redraw.
     */
    private String lastJob = "", lastInbox = "", lastSaved = "";
    private boolean updateAvailable;
    /**
     * Lets the first resume of this instance also retry a job left in the failed phase.
     */
    private boolean firstResume = true;
    /**
     * Inbox key from the launching intent's "incoming" extra; it can be null, and renderInbox
     * opens it once and then clears it.
     */
    private String incomingKey = "";
    /**
     * The open dialog showing customer details; it is dismissed on every rebuild and whenever the
     * job belongs to another account.
     */
    private AlertDialog personalDialog;

    /**
     * Self-reposting poll that keeps the screen current while resumed; onPause removes it, and the
     * resumed check ends a copy that was already queued.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            renderStatus();
            handler.postDelayed(this, 700);
        }
    };

    /**
     * Delayed re-check scheduled by markCallEnded while the audio mode still shows a call; once
     * the call has ended it starts an upload with the same flag value as onResume's automatic
     * start.
     */
    private final Runnable callEndCheck = () -> {
        if (resumed && markCallEnded()) UploadTask.start(MainActivity.this, true);
    };

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE keeps customer names and numbers out of screenshots and the recent-apps
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        store = new Store(this);
        Notifications.channels(this);
        incomingKey = getIntent().getStringExtra("incoming");
        // The layout must exist before the restore below, because the restore writes into name,
        // phone and consent.
        screen();
        pickingDocument = bundle != null && bundle.getBoolean("pickingDocument", false);
        // The draft is restored only if it was saved under the same account and the current job,
        // if any, also belongs to that account; name is null on the link screen, so nothing is
        // restored there.
        if (bundle != null && name != null && SafetyRules.sameAccount(bundle.getString("draftAccount", ""), store.token()) && (!store.job().has("requestId") || SafetyRules.sameAccount(store.job().optString("accountHash"), store.token()))) {
            name.setText(bundle.getString("draftName", ""));
            phone.setText(bundle.getString("draftPhone", ""));
            consent.setChecked(bundle.getBoolean("consent", false));
        }
    }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("pickingDocument", pickingDocument);
        // Drafts are saved only when the layout matches the current token and the job is not
        // another account's; the bundle stores SafetyRules.hash of the token rather than the token
        // itself.
        if (name != null && screenToken.equals(store.token()) && (!store.job().has("requestId") || SafetyRules.sameAccount(store.job().optString("accountHash"), store.token()))) {
            bundle.putString("draftAccount", SafetyRules.hash(screenToken));
            bundle.putString("draftName", name.getText().toString());
            bundle.putString("draftPhone", phone.getText().toString());
            bundle.putBoolean("consent", consent.isChecked());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the new intent; clearing lastInbox forces the next
        // renderStatus to redraw the inbox and open the requested item.
        setIntent(intent);
        incomingKey = intent.getStringExtra("incoming");
        lastInbox = "";
    }

    /**
     * Returns true only when the job is dialing, the user has left the app for the call, and the
     * audio mode is back to normal; it then stamps returnedAt and moves the job to searching.
     */
    private boolean markCallEnded() {
        // Clearing any queued check first keeps at most one callEndCheck pending.
        handler.removeCallbacks(callEndCheck);
        JSONObject current = store.job();
        if (!"dialing".equals(current.optString("phase")) || !current.optBoolean("leftForCall")) return false;
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // 통화가 아직 진행 중이면 잠시 후 다시 확인한다.
        if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
            handler.postDelayed(callEndCheck, 3000);
            return false;
        }
        Store.put(current, "returnedAt", System.currentTimeMillis());
        store.status(current, "searching", "찾는 중");
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (!screenToken.equals(store.token())) screen();
        // Runs the version check off the main thread because Api.latestVersion goes to the
        // network; any failure is ignored, so the update button keeps its previous state.
        new Thread(() -> {
            try {
                long myVersion = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                boolean available = Api.latestVersion() > myVersion;
                runOnUiThread(() -> {
                    // The activity may have finished while the request ran, so its views must not
                    // be touched.
                    if (isFinishing() || isDestroyed()) return;
                    updateAvailable = available;
                    update.setVisibility(available ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {}
        }, "counsel-update").start();
        JSONObject current = store.job();
        String phase = current.optString("phase");
        boolean interruptedAutomation = false;
        // A dialing job that left the app is either checked for call end or, when this instance
        // did not place the call, switched to choose for manual selection.
        if ("dialing".equals(phase) && current.optBoolean("leftForCall")) {
            if (launchedHere) markCallEnded();
            else {
                store.status(current, "choose", "앱이 재시작되어 통화 종료 시점을 확인할 수 없습니다. 녹음을 직접 선택해 주세요.");
            }
        } else if ("recording".equals(phase) && !RecordingService.active && !startingRecording) {
            store.status(current, "failed", "이전 녹음이 중단되었습니다. 파일을 확인한 뒤 다시 시도해 주세요.");
            interruptedAutomation = true;
        }
        // Watching, scanning and uploading happen only once the device is linked.
        if (!store.token().isEmpty()) {
            RecordingWatchService.schedule(this, false);
            new Thread(() -> { try { RecordingWatchService.scan(getApplicationContext()); } catch (Exception ignored) {} }, "counsel-scan").start();
            // The phase is read again because the status updates above may have changed the stored
            // job.
            String latestPhase = store.job().optString("phase");
            // Audio is looked for in phases that are still waiting for or sending a file; a failed
            // job qualifies only on the first resume of this instance.
            boolean needsAudio = "searching".equals(latestPhase)
                    || "ready".equals(latestPhase)
                    || "uploading".equals(latestPhase)
                    || "processing".equals(latestPhase)
                    || SafetyRules.needsAudioCheck(latestPhase, store.job().opt("audioDeleted"))
                    || (firstResume && "failed".equals(latestPhase));
            // The automatic flag is forced off while the picker is open, after an interrupted
            // recording, and on the resume that follows the picker.
            UploadTask.start(this, needsAudio && !pickingDocument && !interruptedAutomation && !skipResume);
            UploadTask.cleanup(this, store.job());
        }
        firstResume = false;
        skipResume = false;
        handler.post(refresh);
    }

    @Override protected void onPause() {
        // Clearing resumed first stops a refresh already in the queue, and removing callEndCheck
        // stops call-end checks while the app is in the background.
        resumed = false;
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(callEndCheck);
        JSONObject current = store.job();
        if ("dialing".equals(current.optString("phase"))) {
            // 통화를 위해 앱을 떠났다는 사실을 저장해 둔다.
            Store.put(current, "leftForCall", true);
            store.save(current);
        }
        super.onPause();
    }

    /**
     * Converts density-independent pixels to pixels, rounding: dp(10) at density 2.625 gives
     * 26.25, which rounds to 26.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * These helpers append to column, so the order of calls in screen() is the on-screen order;
     * column must already be set.
     */
    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(18);
        view.setTextColor(Color.rgb(24, 34, 44));
        view.setPadding(0, dp(10), 0, dp(10));
        column.addView(view);
        return view;
    }

    private EditText input(String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setTextSize(20);
        edit.setMinHeight(dp(58));
        column.addView(edit);
        return edit;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(20);
        button.setMinHeight(dp(62));
        column.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void screen() {
        // Dismissed so that one account's customer details never stay on top of a rebuilt screen.
        if (personalDialog != null) { personalDialog.dismiss(); personalDialog = null; }
        screenToken = store.token();
        // Clearing the fingerprints makes renderStatus redraw the job, inbox and saved-job lists
        // into the new containers.
        lastJob = "";
        lastInbox = "";
        lastSaved = "";
        // Nulled so that onCreate's draft restore and the candidates callback can see that the
        // link screen has no such views.
        devicePhone = null;
        code = null;
        phone = null;
        name = null;
        inbox = null;
        candidates = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(18), dp(20), dp(24));
        scroll.addView(column);
        setContentView(scroll);
        // On API 30 and above the padding also covers the keyboard and display cutout; older
        // versions use the system-window insets.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        scroll.requestApplyInsets();

        String version = "";
        try { version = " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException ignored) {}
        text("상담녹음" + version).setTextSize(30);
        update = button("새 버전이 있습니다 · 업데이트", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://counsel-app.example/downloads/counsel.apk"))));
        // Applies the value already cached by onResume's version check, because a rebuild
        // recreates the button hidden.
        update.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);

        // The unlinked branch returns early and leaves the job views unset; renderStatus returns
        // before touching them while the token is empty.
        if (screenToken.isEmpty()) {
            text("PC에서 발급한 8자리 연결 코드를 입력해 주세요.");
            code = input("8자리 연결 코드");
            devicePhone = input("이 휴대폰 번호 (필수)");
            devicePhone.setInputType(InputType.TYPE_CLASS_PHONE);
            devicePhone.setSaveEnabled(false);
            button("연결", this::link);
            status = text(store.pending() ? "기기를 연결해 주세요. 다른 계정으로 연결하면 이전 작업은 삭제됩니다." : "");
            return;
        }
        text(store.prefs.getString("company", "") + " · " + store.prefs.getString("user", ""));
        text("새 상담").setTextSize(24);
        name = input("이름"); phone = input("전화번호");
        // Disabling automatic state saving means the only restore is the account-checked one in
        // onCreate.
        name.setSaveEnabled(false); phone.setSaveEnabled(false);
        text(CONSENT);
        consent = new CheckBox(this);
        consent.setText("동의를 받았습니다 (필수)");
        consent.setTextSize(18);
        column.addView(consent);
        // A pending job shows whatever SafetyRules.visibleIdentity allows for its account, and
        // consent is pre-checked only for the job's own account.
        if (store.pending()) {
            JSONObject current = store.job();
            name.setText(SafetyRules.visibleIdentity(current.optString("accountHash"), store.token(), current.optString("name")));
            phone.setText(SafetyRules.visibleIdentity(current.optString("accountHash"), store.token(), current.optString("phone")));
            consent.setChecked(SafetyRules.sameAccount(current.optString("accountHash"), store.token()));
        }
        call = button("전화 걸기", () -> begin("call"));
        face = button("대면 상담 녹음", () -> begin("face"));
        status = text("");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        stop = button("종료", this::stopRecording);
        retry = button("다시 시도", this::retry);
        choose = button("파일 직접 선택", this::document);
        // Refused while an upload or recording is running; otherwise the pending job is moved
        // aside and the form is cleared for a new consult.
        archive = button("대기 작업 보관 후 새 상담", () -> {
            if (UploadTask.busy() || RecordingService.active || startingRecording) return;
            store.archivePending();
            name.setText(""); phone.setText(""); consent.setChecked(false);
            renderStatus();
        });
        candidates = new LinearLayout(this);
        candidates.setOrientation(LinearLayout.VERTICAL);
        column.addView(candidates);
        next = button("새 상담 입력", () -> {
            name.setText(""); phone.setText(""); consent.setChecked(false); name.requestFocus();
        });
        savedJobs = new LinearLayout(this);
        savedJobs.setOrientation(LinearLayout.VERTICAL);
        column.addView(savedJobs);
        text("확인할 통화녹음");
        inbox = new LinearLayout(this);
        inbox.setOrientation(LinearLayout.VERTICAL);
        column.addView(inbox);
        button("녹음 감지·알림 권한 설정", this::watchPermissions);
        // Confirming clears the stored token, and screen() then rebuilds as the link screen
        // because the token no longer matches.
        reconnect = button("다른 연결 코드 입력", () -> {
            if (UploadTask.busy() || RecordingService.active || startingRecording) return;
            new AlertDialog.Builder(this)
                    .setMessage("다른 계정으로 연결하면 이전 작업·앱 임시파일·상담 번호 목록이 삭제됩니다.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("연결 변경", (dialog, which) -> {
                        store.clearToken(store.token());
                        screen();
                    })
                    .show();
        });
        // Runs once right away so that the button states are correct before the first refresh
        // tick.
        renderStatus();
    }

    private void link() {
        if (linking) return;
        if (UploadTask.busy() || RecordingService.active || startingRecording) {
            toast("진행 중인 작업이 멈춘 뒤 연결해 주세요."); return;
        }
        String linkCode = code.getText().toString().trim();
        // Exactly eight digits are required: "12345678" passes, while "1234567" or "1234 5678" is
        // rejected.
        if (!linkCode.matches("[0-9]{8}")) { status.setText("8자리 숫자 코드를 입력해 주세요."); return; }
        // Dashes are removed first, so "010-1234-5678" becomes "01012345678", which is "01" plus
        // nine digits and passes.
        String ownerNumber = devicePhone.getText().toString().trim().replace("-", "");
        if (!ownerNumber.matches("01[0-9]{8,9}")) { status.setText("이 휴대폰 번호를 01로 시작하는 숫자 10~11자리로 입력해 주세요."); return; }
        linking = true;
        status.setText("연결 중");
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("code", linkCode);
                request.put("phone", ownerNumber);
                // The link request carries an empty token because the device has none yet.
                JSONObject linked = new Api(this, "").request("POST", "/link", request);
                // Anything other than 64 lowercase hex characters is treated as a failed link and
                // never reaches the store.
                if (!linked.optString("token").matches("[a-f0-9]{64}")) throw new Api.Failure(0, "연결 응답을 확인하지 못했습니다.");
                store.linked(linked);
                runOnUiThread(() -> {
                    linking = false;
                    // The screen is rebuilt first so that the permission toast and prompts appear
                    // over the linked layout.
                    screen();
                    watchPermissions();
                });
            } catch (Exception error) {
                // Only Api.Failure messages are shown as they are; any other exception shows a
                // generic network message.
                String message = error instanceof Api.Failure ? error.getMessage() : "연결에 실패했습니다. 네트워크를 확인해 주세요.";
                runOnUiThread(() -> {
                    linking = false;
                    status.setText(message);
                });
            }
        }, "counsel-link").start();
    }

    private boolean permitted(String value) { return checkSelfPermission(value) == PackageManager.PERMISSION_GRANTED; }

    private void watchPermissions() {
        ArrayList<String> required = new ArrayList<>();
        if (!AudioFiles.canRead(this)) required.add(AudioFiles.permission());
        // Notification permission is requested only on API 33 and above, where it is a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= 33 && !permitted(Manifest.permission.POST_NOTIFICATIONS)) required.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!required.isEmpty()) {
            requestPermissions(required.toArray(new String[0]), PERMISSIONS);
            return;
        }
        // The recording watcher is scheduled here only when nothing was missing; otherwise
        // onRequestPermissionsResult schedules it.
        RecordingWatchService.schedule(this, false);
        toast("녹음 감지 권한이 있습니다. 알림이 꺼져 있으면 기기 설정에서 허용해 주세요.");
    }

    private void begin(String mode) {
        // Only one job can be in progress at a time, so a pending job or a running upload blocks a
        // new consult.
        if (store.pending() || UploadTask.busy() || startingRecording) { toast("대기 중인 작업을 먼저 완료해 주세요."); return; }
        String customerName = name.getText().toString().trim();
        String customerPhone = RecordingMatcher.digits(phone.getText().toString());
        // The name must be 1 to 100 characters and the phone 8 to 15 digits after
        // RecordingMatcher.digits, so "02-123-4567" gives nine digits and passes.
        if (customerName.isEmpty() || customerName.length() > 100 || !customerPhone.matches("[0-9]{8,15}")) {
            toast("이름과 전화번호를 확인해 주세요."); return;
        }
        if (!consent.isChecked()) { toast("녹음 및 AI 작성 동의가 필요합니다."); return; }
        ArrayList<String> missing = new ArrayList<>();
        // A call needs CALL_PHONE and a face-to-face consult needs RECORD_AUDIO.
        String required = "call".equals(mode) ? Manifest.permission.CALL_PHONE : Manifest.permission.RECORD_AUDIO;
        if (!permitted(required)) missing.add(required);
        // 통화 녹음 자동 선택에는 CALL_PHONE과 저장소 읽기 권한이 모두 필요하다.
        if ("call".equals(mode) && !AudioFiles.canRead(this)) missing.add(AudioFiles.permission());
        if (!missing.isEmpty()) {
            // 권한이 허용되면 이어서 시작할 상담 종류를 기억한다.
            deferred = mode;
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
            return;
        }
        // The job is stored before the call or service starts, so a failure below still has a job
        // to mark as failed.
        JSONObject job = store.newJob(customerName, customerPhone, mode, System.currentTimeMillis());
        store.save(job);
        try {
            if ("call".equals(mode)) {
                Intent dial = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", customerPhone, null));
                // Set before startActivity so that the flag is already true when this activity is
                // paused for the call.
                launchedHere = true;
                startActivity(dial);
                // callLaunched is recorded only after startActivity returns without throwing.
                Store.put(job, "callLaunched", true);
                store.save(job);
                store.remember(job);
            } else {
                startingRecording = true;
                startForegroundService(new Intent(this, RecordingService.class));
                // After 1500 ms startingRecording is released and the screen refreshed, whether or
                // not the service has become active.
                handler.postDelayed(() -> { startingRecording = false; renderStatus(); }, 1500);
            }
        } catch (RuntimeException error) {
            startingRecording = false;
            store.status(job, "failed", "전화 또는 녹음을 시작하지 못했습니다. 권한과 기기 지원을 확인해 주세요.");
        }
        RecordingWatchService.schedule(this, false);
        renderStatus();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        RecordingWatchService.schedule(this, false);
        // Only a begin() waiting on permissions is resumed; a prompt from watchPermissions simply
        // reschedules the watcher.
        if (!deferred.isEmpty()) {
            String mode = deferred;
            deferred = "";
            // The permission is checked directly rather than read from the results array, and
            // begin() runs every check again before starting.
            String required = "call".equals(mode) ? Manifest.permission.CALL_PHONE : Manifest.permission.RECORD_AUDIO;
            if (permitted(required)) {
                if ("call".equals(mode) && !AudioFiles.canRead(this)) {
                    toast("통화녹음 접근 권한을 허용해야 자동으로 찾습니다. 권한 설정 후 다시 눌러 주세요.");
                    return;
                }
                begin(mode);
            }
            else toast("필수 권한이 거부되었습니다. 기기 설정에서 권한을 허용해 주세요.");
        }
    }

    private void stopRecording() {
        // The stop action is sent only while the service reports active; otherwise the tap does
        // nothing.
        if (RecordingService.active) startService(new Intent(this, RecordingService.class).setAction("stop"));
    }

    private void retry() {
        JSONObject current = store.job();
        // Needs an existing job and no recording in progress.
        if (!current.has("requestId") || RecordingService.active || startingRecording) return;
        // A dialing job retries only after markCallEnded confirms the call is over; otherwise the
        // user is told it will be found automatically.
        if ("dialing".equals(current.optString("phase")) && !markCallEnded()) {
            toast("통화를 마치면 자동으로 찾습니다.");
            return;
        }
        UploadTask.start(this);
    }

    private void document() {
        if (!store.pending() || UploadTask.busy() || RecordingService.active || startingRecording) return;
        // Once metadata exists, the picker is still opened but the user is warned that only the
        // same file can be picked again.
        if (store.job().has("metadata")) {
            toast("서버에 보낸 원본과 동일한 파일만 다시 선택할 수 있습니다.");
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // pickingDocument is set before launching and cleared again if no picker can be found.
        try { pickingDocument = true; startActivityForResult(intent, DOCUMENT); }
        catch (RuntimeException error) { pickingDocument = false; toast("파일 선택기를 열 수 없습니다."); }
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode == DOCUMENT) {
            // Cleared for every picker result, including a cancel, and the following onResume
            // skips its automatic upload.
            pickingDocument = false;
            skipResume = true;
        }
        if (requestCode != DOCUMENT || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // Keeps read access after restart using the read flag granted in the result; a
            // provider that refuses raises an exception that is caught below.
            getContentResolver().takePersistableUriPermission(uri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            select(uri, AudioFiles.name(this, uri));
        } catch (RuntimeException error) { toast("파일 권한을 유지할 수 없습니다. 기기의 다른 파일 제공자를 이용해 주세요."); }
    }

    private void select(Uri uri, String filename) {
        if (UploadTask.busy() || !store.pending()) return;
        JSONObject current = store.job();
        // A recording is never attached to a job created under another account.
        if (!SafetyRules.sameAccount(current.optString("accountHash"), store.token())) return;
        if (store.usedRecording(uri.toString(), current.optString("requestId"))) { toast("이미 올린 녹음입니다"); return; }
        // The dialog captures this job snapshot, so the checks are repeated on confirm because the
        // account, the job or the upload state may change while it is open.
        personalDialog = new AlertDialog.Builder(this)
                .setTitle("이 녹음을 올릴까요?")
                .setMessage(current.optString("name") + " · " + current.optString("phone") + "\n\n" + filename)
                .setNegativeButton("취소", null)
                .setPositiveButton("확인 후 업로드", (dialog, which) -> {
                    if (!SafetyRules.sameAccount(current.optString("accountHash"), store.token())) return;
                    // The confirm is dropped if the stored job is no longer the one shown in the
                    // dialog.
                    if (UploadTask.busy() || !current.optString("requestId").equals(store.job().optString("requestId"))) return;
                    if (store.usedRecording(uri.toString(), current.optString("requestId"))) { toast("이미 올린 녹음입니다"); return; }
                    try {
                        // A job with metadata goes through UploadTask.recoverFile; otherwise the
                        // file and its MIME type are stored, the job moves to ready, and the
                        // upload starts.
                        if (current.has("metadata")) UploadTask.recoverFile(this, uri);
                        else {
                            Store.put(current, "uri", uri.toString());
                            Store.put(current, "mimeType", AudioFiles.mime(this, uri, filename));
                            store.status(current, "ready", "찾는 중");
                            store.seenFile(uri.toString());
                            UploadTask.start(MainActivity.this);
                        }
                    } catch (RuntimeException error) { toast("지원하는 오디오 파일을 선택해 주세요."); }
                })
                .show();
    }

    private void renderStatus() {
        // A token change is handled by rebuilding; screen() calls renderStatus again at its end.
        if (!screenToken.equals(store.token())) { screen(); return; }
        if (screenToken.isEmpty()) return;
        JSONObject current = store.job();
        String phase = current.optString("phase");
        boolean recording = RecordingService.active || startingRecording;
        // A job is foreign when it exists but was created under another account; its customer
        // details are then cleared from the form and dialog.
        boolean foreign = current.has("requestId") && !SafetyRules.sameAccount(current.optString("accountHash"), store.token());
        if (foreign) {
            name.setText(""); phone.setText(""); consent.setChecked(false); candidates.removeAllViews();
            if (personalDialog != null) { personalDialog.dismiss(); personalDialog = null; }
        }
        // The form is locked while a job is pending, so the details on screen always match that
        // job.
        name.setEnabled(!store.pending());
        phone.setEnabled(!store.pending());
        consent.setEnabled(!store.pending());
        status.setText(foreign ? "보류: 작업을 만든 연결 토큰이 다릅니다. 이전 계정의 녹음은 올리지 않습니다." : current.optString("message", "dialing".equals(phase) ? "통화 후 앱으로 돌아와 주세요." : "상담을 시작해 주세요."));
        call.setEnabled(!store.pending() && !UploadTask.busy());
        face.setEnabled(call.isEnabled());
        stop.setVisibility(recording ? View.VISIBLE : View.GONE);
        retry.setVisibility(store.pending() && !recording ? View.VISIBLE : View.GONE);
        retry.setEnabled(!UploadTask.busy() && !foreign);
        choose.setVisibility(store.pending() && !recording ? View.VISIBLE : View.GONE);
        choose.setEnabled(!UploadTask.busy() && !foreign);
        archive.setVisibility(store.pending() && !recording && !UploadTask.busy() ? View.VISIBLE : View.GONE);
        next.setVisibility("done".equals(phase) ? View.VISIBLE : View.GONE);
        reconnect.setEnabled(!UploadTask.busy() && !recording);
        // Combines request id and phase, for example "r1" and "choose" give "r1choose", so the
        // candidate list is redrawn once per phase change rather than every 700 ms tick.
        String jobKey = current.optString("requestId") + phase;
        if (!jobKey.equals(lastJob)) {
            lastJob = jobKey;
            candidates.removeAllViews();
            // Consent is unchecked once, when the job first reaches done.
            if ("done".equals(phase)) consent.setChecked(false);
            // File suggestions appear only when the user must choose or retry, no metadata exists
            // yet, and the job is this account's.
            if (("choose".equals(phase) || "failed".equals(phase)) && !current.has("metadata") && !foreign) candidates(current);
        }
        // incomingKey is part of the fingerprint, so an intent for a new item redraws and opens
        // it.
        String nextInbox = store.inbox().toString() + incomingKey;
        if (!nextInbox.equals(lastInbox)) { lastInbox = nextInbox; renderInbox(); }
        String nextSaved = store.savedJobs().toString();
        if (!nextSaved.equals(lastSaved)) { lastSaved = nextSaved; renderSavedJobs(); }
    }

    private void renderSavedJobs() {
        savedJobs.removeAllViews();
        JSONObject saved = store.savedJobs();
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = saved.optJSONObject(key);
            if (record == null) continue;
            // Saved jobs of another account are listed but their buttons are disabled.
            boolean mine = SafetyRules.sameAccount(record.optString("accountHash"), store.token());
            Button row = new Button(this);
            row.setMinHeight(dp(62));
            row.setText(mine ? ("done".equals(record.optString("phase")) ? "완료 · " : "보관 작업 열기 · ") + record.optString("name") : "보류 · 다른 연결의 보관 작업");
            row.setEnabled(mine);
            row.setOnClickListener(view -> {
                if (store.pending() || UploadTask.busy() || RecordingService.active) { toast("현재 작업을 완료하거나 보관한 뒤 열어 주세요."); return; }
                // After restore the screen is rebuilt, and the pending job prefills the form.
                store.restore(key);
                screen();
            });
            savedJobs.addView(row);
        }
    }

    private void candidates(JSONObject current) {
        new Thread(() -> {
            List<AudioFiles.Entry> found;
            // The audio query runs off the main thread and takes the job's start time; a failed
            // query leaves the list unchanged.
            try { found = AudioFiles.query(this, current.optLong("startedAt")); }
            catch (Exception error) { return; }
            runOnUiThread(() -> {
                if (isFinishing() || candidates == null) return;
                // Results are dropped if the job or account changed while the query ran.
                if (!current.optString("requestId").equals(store.job().optString("requestId")) || !SafetyRules.sameAccount(current.optString("accountHash"), store.token())) return;
                candidates.removeAllViews();
                for (AudioFiles.Entry entry : found) {
                    // Recordings already uploaded for any job are left out of the suggestions.
                    if (store.usedRecording(entry.uri.toString(), "")) continue;
                    Button candidate = new Button(this);
                    candidate.setText(entry.name);
                    candidate.setMinHeight(dp(62));
                    candidate.setOnClickListener(view -> select(entry.uri, entry.name));
                    candidates.addView(candidate);
                }
            });
        }, "counsel-candidates").start();
    }

    private void renderInbox() {
        inbox.removeAllViews();
        JSONObject records = store.inbox();
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = records.optJSONObject(key);
            // Entries of other accounts and entries that are not JSON objects are not listed.
            if (item == null || !SafetyRules.sameAccount(item.optString("accountHash"), store.token())) continue;
            Button row = new Button(this);
            row.setMinHeight(dp(62));
            row.setText("상담일지에 올릴까요?\n" + item.optString("filename"));
            row.setOnClickListener(view -> incoming(key, item));
            inbox.addView(row);
        }
        // The requested item is opened once, with its key cleared first; incoming() still rejects
        // another account's item even though the list above filtered it out.
        if (incomingKey != null && !incomingKey.isEmpty()) {
            JSONObject item = records.optJSONObject(incomingKey);
            String openedKey = incomingKey;
            incomingKey = "";
            if (item != null) incoming(openedKey, item);
        }
    }

    private void incoming(String key, JSONObject item) {
        // Checks run in order: already uploaded, suppressed, job pending or upload busy, and other
        // account.
        if (store.usedRecording(item.optString("uri"), "")) { toast("이미 올린 녹음입니다"); return; }
        if (store.suppressIncoming(item.optString("uri"), item.optString("filename"))) return;
        if (store.pending() || UploadTask.busy()) { toast("업로드를 마치지 못한 상담이 앱에 남아 있습니다. 「다시 시도」하거나 「대기 작업 보관 후 새 상담」을 누른 뒤 확인해 주세요."); return; }
        if (!SafetyRules.sameAccount(item.optString("accountHash"), store.token())) { toast("이전 연결의 녹음은 올릴 수 없습니다."); return; }
        JSONArray identities = item.optJSONArray("identities");
        // With exactly one identity the confirmation opens directly; with several the user first
        // picks one from a list.
        if (identities == null) return;
        if (identities.length() == 1) confirmIncoming(key, item, identities.optJSONObject(0));
        else {
            String[] labels = new String[identities.length()];
            for (int index = 0; index < labels.length; index++) {
                JSONObject identity = identities.optJSONObject(index);
                labels[index] = identity.optString("name") + " · " + identity.optString("phone");
            }
            personalDialog = new AlertDialog.Builder(this)
                    .setTitle("상담 대상을 선택해 주세요")
                    .setItems(labels, (dialog, which) -> confirmIncoming(key, item, identities.optJSONObject(which)))
                    .setNegativeButton("취소", null).show();
        }
    }

    /**
     * The consent checkbox here is separate from the main form, because incoming recordings skip
     * begin().
     */
    private void confirmIncoming(String key, JSONObject item, JSONObject identity) {
        if (identity == null || !SafetyRules.sameAccount(item.optString("accountHash"), store.token())) return;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(12));
        TextView message = new TextView(this);
        message.setText(identity.optString("name") + " · " + identity.optString("phone") + "\n\n" + item.optString("filename") + "\n\n" + CONSENT);
        message.setTextSize(18);
        content.addView(message);
        CheckBox box = new CheckBox(this);
        box.setText("녹음 및 AI 작성 동의를 받았습니다 (필수)");
        content.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("상담일지에 올릴까요?").setView(content)
                .setNegativeButton("나중에", null)
                .setNeutralButton("올리지 않기", (dismissed, which) -> store.dismiss(key))
                .setPositiveButton("확인 후 업로드", null).create();
        // The positive button's listener is replaced after show, so an unchecked box or a failed
        // check leaves the dialog open instead of closing it automatically.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!box.isChecked()) { toast("동의 확인이 필요합니다."); return; }
            if (store.usedRecording(item.optString("uri"), "")) { toast("이미 올린 녹음입니다"); return; }
            if (UploadTask.busy() || store.suppressIncoming(item.optString("uri"), item.optString("filename"))) return;
            if (store.pending() || !SafetyRules.sameAccount(item.optString("accountHash"), store.token())) return;
            try {
                // The job takes the recording's own startedAt rather than the current time.
                JSONObject job = store.newJob(identity.optString("name"), identity.optString("phone"), "incoming", item.getLong("startedAt"));
                Uri uri = Uri.parse(item.getString("uri"));
                Store.put(job, "uri", uri.toString());
                Store.put(job, "mimeType", AudioFiles.mime(this, uri, item.getString("filename")));
                store.status(job, "ready", "찾는 중");
                store.dismiss(key);
                // Cancels the inbox notification that uses this key as its tag and 2 as its id.
                getSystemService(NotificationManager.class).cancel(key, 2);
                dialog.dismiss();
                UploadTask.start(this);
            } catch (Exception error) { toast("녹음 파일을 확인하지 못했습니다."); }
        }));
        personalDialog = dialog;
        dialog.show();
    }

    /**
     * All user messages use the long toast duration.
     */
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
