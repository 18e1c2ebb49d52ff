/*
 * Tests that FileStoreI18nBundleManager will not rewrite a bundle file it failed to parse. A
 * properties file holding a malformed unicode escape makes setTexts throw and leaves the file
 * exactly as written.
 */
package com.sydalor.sps.i18n;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sydalor.sps.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileStoreI18nBundleManagerTest {

    @Test
    void aFileThatCannotBeReadIsNotSavedOver() throws Exception {
        File file = new File(TestHome.get(), "i18n/notes.properties");
        file.getParentFile().mkdirs();
        // "\\users" is read as a malformed \\uxxxx escape
        String text = "word.none=None\nscript.path=C:\\users\\sps\nword.yes=Yes\n";
        Files.writeString(file.toPath(), text);
        FileStoreI18nBundleManager manager = new FileStoreI18nBundleManager();
        // The manager reads the i18n directory here, so the file has to be written before this
        // call.
        manager.afterPropertiesSet();

        assertThatThrownBy(() -> manager.setTexts("notes", "word.no", Map.of("en", "No")));
        // The content is unchanged, so nothing was written over the file, not even in part.
        assertThat(file).hasContent(text);
    }
}
