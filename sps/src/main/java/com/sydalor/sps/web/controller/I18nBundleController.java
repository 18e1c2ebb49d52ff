/*
 * Exposes the i18n bundle manager over hidden REST endpoints for listing bundles, creating them
 * and reading, writing, removing and renaming their keys and texts. Each write checks its input
 * first, then calls the manager. Every handler that reaches into the manager catches any exception
 * and returns it as a fail reply with the exception message, so errors arrive as JSON with the
 * fail code rather than as an HTTP error.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.i18n.I18nBundleManager;
import com.sydalor.sps.web.form.I18nRenaming;
import com.sydalor.sps.web.form.I18nTexts;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@RestController
public class I18nBundleController extends ControllerSupport {

    /**
     * The bean registered in WebContainer, which is also the parent of the context message source,
     * so edits here are seen by getText lookups.
     */
    @Autowired private I18nBundleManager i18nBundleService;

    @GetMapping("/api/i18n/bundle/list")
    public Object doListBundles() {
        List<String> results = i18nBundleService.getBundles();
        return ok(results);
    }

    @GetMapping("/api/i18n/bundle/create")
    public Object doCreateBundle(@RequestParam("bundle") String bundle) {
        try {
            // A blank name or one that already exists gives ok(false), not a fail reply.
            if (StringUtils.isBlank(bundle) || i18nBundleService.getBundles().contains(bundle)) {
                return ok(false);
            }

            i18nBundleService.addBundle(bundle);
            return ok(true);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    @GetMapping("/api/i18n/bundle/keys")
    public Object doGetKeys(@RequestParam("bundle") String bundle) {
        try {
            // Copies the manager's key collection into a list for the reply.
            List<String> keys = new ArrayList<>(i18nBundleService.getKeys(bundle));
            return ok(keys);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    @GetMapping("/api/i18n/text")
    public Object doGetI18nText(@RequestParam("key") String key) {
        // Resolved through the inherited message source in the global locale; an unknown key comes
        // back as the key itself.
        String text = getText(key);
        return ok(text);
    }

    @GetMapping("/api/i18n/bundle/texts")
    public Object doGetTexts(@RequestParam("bundle") String bundle,
                             @RequestParam(name = "key", required = false) String key) {
        try {
            Map<String, String> texts;
            // Without a key, every key of the bundle maps to its text in the global locale, sorted
            // by key through the TreeMap, with the key itself as the default; with a key, the
            // manager's getTexts result is returned as is.
            if (StringUtils.isBlank(key)) {
                texts = new TreeMap<>();
                for (String code : i18nBundleService.getKeys(bundle)) {
                    texts.put(code, i18nBundleService.getMessage(code, null, code, getLocale()));
                }
            } else {
                texts = i18nBundleService.getTexts(bundle, key);
            }
            return ok(texts);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    @PostMapping("/api/i18n/bundle/texts")
    public Object doSetTexts(@RequestBody I18nTexts texts) {
        try {
            // Bundle, key and a non-empty text map are all required before anything is written.
            if (texts == null || StringUtils.isBlank(texts.getBundle()) || StringUtils.isBlank(texts.getKey())
                    || CollectionUtils.isEmpty(texts.getTexts())) {
                return fail("Invalid input");
            }
            i18nBundleService.setTexts(texts.getBundle(), texts.getKey(), texts.getTexts());
            return ok(true);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    @DeleteMapping("/api/i18n/bundle/item")
    public Object doRemoveKey(@RequestParam("bundle") String bundle, @RequestParam("key") String key) {
        try {
            // Removing a key that is not in the bundle is reported as a fail instead of calling
            // the manager.
            if (StringUtils.isBlank(bundle) || StringUtils.isBlank(key)
                    || !i18nBundleService.getKeys(bundle).contains(key)) {
                return fail("Key \"" + key + "\" does not exists");
            }
            boolean b = i18nBundleService.removeKey(bundle, key);
            return ok(b);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    @PutMapping("/api/i18n/bundle/rename")
    public Object doRenameKey(@RequestBody I18nRenaming form) {
        try {
            if (form == null || StringUtils.isBlank(form.getBundle())
                    || StringUtils.isBlank(form.getOldkey())
                    || StringUtils.isBlank(form.getNewkey())) {
                return fail("Invalid input");
            }
            // The old key must exist and the new key must not, so a rename never overwrites an
            // existing entry.
            Collection<String> keys = i18nBundleService.getKeys(form.getBundle());
            if (!keys.contains(form.getOldkey())) {
                return fail("Key \"" + form.getOldkey() + "\" does not exists");
            }
            if (keys.contains(form.getNewkey())) {
                return fail("Key \"" + form.getNewkey() + "\" already exists");
            }

            boolean b = i18nBundleService.renameKey(form.getBundle(), form.getOldkey(), form.getNewkey());
            return ok(b);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }
}
