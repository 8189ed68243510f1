/*
 * Checks linking. Code and phone are validated locally before any server call, a server refusal is
 * shown apart from a successful link, and the token is cleared once the server no longer knows the
 * account. Relinking keeps saved jobs and files for the same account but wipes those of a
 * different one.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import stubs.CounselServer;

public class LinkTest extends AppTestBase {
    @Test public void linkScreenChecksCodeAndPhoneBeforeAnyRequest() {
        launch();
        assertTrue(shown("상담녹음 1.0"));
        // Seven digits fail the code check right after the tap, with no await, so no server round
        // trip is involved.
        type("8자리 연결 코드", "1234567");
        tap("연결");
        assertTrue(shown("8자리 숫자 코드를 입력해 주세요."));
        type("8자리 연결 코드", "12345678");
        // A number starting with 02 breaks the phone rule of 10 to 11 digits starting with 01.
        type("이 휴대폰 번호 (필수)", "0212345678");
        tap("연결");
        assertTrue(shown("이 휴대폰 번호를 01로 시작하는 숫자 10~11자리로 입력해 주세요."));
    }

    @Test public void knownCodeLinksAndUnknownShowsServerError() throws Exception {
        launch();
        // The server does not know this eight-digit code, so its message is shown and no token is
        // stored.
        type("8자리 연결 코드", "11112222");
        type("이 휴대폰 번호 (필수)", "010-1234-5678");
        tap("연결");
        await("refused", () -> shown("연결 코드를 확인해 주세요."));
        assertEquals("", store().token());
        type("8자리 연결 코드", CODE);
        tap("연결");
        await("linked", () -> shown("새 상담"));
        // A linked token is 64 lowercase hex characters.
        assertTrue(store().token().matches("[a-f0-9]{64}"));
        assertTrue(shown("잘로반상담센터 · 김상담"));
        assertTrue(shown("전화 걸기"));
    }

    @Test public void refusedTokenIsClearedAndTheLinkScreenShown() throws Exception {
        JSONObject job = dialed();
        String account = CounselServer.settings.getProperty("account." + CODE);
        // Removing the account setting makes the server refuse the token the app already holds;
        // finally puts it back for the other tests.
        CounselServer.settings.remove("account." + CODE);
        try {
            returned(job, "010-1234-5678");
            await("link screen", () -> shown("연결"));
            assertEquals("", store().token());
        } finally {
            CounselServer.settings.setProperty("account." + CODE, account);
        }
    }

    @Test public void changingLinkKeepsTheSameAccountsJobsAndWipesAnothers() throws Exception {
        linked(CALL);
        form("김상담", "010-1234-5678");
        tap("전화 걸기");
        tap("대기 작업 보관 후 새 상담");
        // An upload copy tied to no job, used to see whether relinking removes it.
        File leftover = new File(app.getFilesDir(), "upload-leftover.audio");
        assertTrue(leftover.createNewFile());
        // With the same code, the saved job and the leftover file both survive.
        relink(CODE);
        await("saved job", () -> shown("보관 작업 열기 · 김상담"));
        assertTrue(leftover.exists());
        // A different code links another account, so the saved jobs, known contacts and leftover
        // file are all gone.
        relink("87654321");
        assertTrue(shown("다른상담센터 · 이상담"));
        assertEquals("{}", store().savedJobs().toString());
        assertEquals("{}", store().known(store().account()).toString());
        assertFalse(leftover.exists());
    }

    private void relink(String code) throws Exception {
        // The change-link button asks for confirmation before the link screen shows.
        tap("다른 연결 코드 입력");
        confirm();
        type("8자리 연결 코드", code);
        type("이 휴대폰 번호 (필수)", "010-1234-5678");
        tap("연결");
        await("linked", () -> shown("새 상담"));
    }
}
