package uts.sdk.modules.fzMediaSelcet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.example.HostExample;
import com.quanovex.example.PickerHost;

import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The picker module, called as the host's Kotlin runtime calls it, on a media store of three images. */
@RunWith(RobolectricTestRunner.class)
public class RHFselcetTest {

    @Test
    public void pickingTwoReachesTheCallbackInPickOrder() throws Exception {
        UTSJSONObject result = PickerHost.pick(HostExample.uts(JSONObject.parseObject("{\"MediaType\":1,\"maxNum\":9}")), 2);
        List<?> media = (List<?>) result.get("mediaArray");
        assertEquals(2, media.size());
        for (int i = 0; i < 2; i++) {
            UTSJSONObject item = (UTSJSONObject) media.get(i);
            assertEquals(i + 1, item.get("num"));
            assertEquals("image/png", item.get("mimeType"));
            assertEquals(160, item.get("width"));
            assertEquals("Camera", item.get("FolderName"));
            assertEquals(new File((String) item.get("filepath")).length(), item.get("size"));
        }
    }

    @Test
    public void singleChoiceWithAThemeReturnsOnTheFirstTap() throws Exception {
        UTSJSONObject result = PickerHost.pick(HostExample.uts(JSONObject.parseObject("{\"MediaType\":0,\"Single\":1,"
                + "\"theme\":{\"titleBarStyle\":{\"TitleBackgroundColor\":\"#222222\"},\"bottomNavBarStyle\":{\"BarBackgroundColor\":\"#333333\"},"
                + "\"selectMainStyle\":{\"NumberStyle\":true,\"isbtn\":true,\"SelectText\":\"OK\"}}}")), 1);
        List<?> media = (List<?>) result.get("mediaArray");
        assertEquals(1, media.size());
        assertTrue(((String) ((UTSJSONObject) media.get(0)).get("filename")).startsWith("IMG_000"));
    }
}
