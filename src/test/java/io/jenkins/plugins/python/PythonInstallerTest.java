/*
 * Checks the installer form's version list and id validation against the bundled catalog, and the
 * uv version list shared with the step's form.
 */
package io.jenkins.plugins.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PythonInstallerTest {

    private static List<String> values(ListBoxModel model) {
        // Keeps only the option values, dropping display names.
        return model.stream().map(option -> option.value).collect(Collectors.toList());
    }

    @Test
    void formMethodsOfferAndCheckTheEmbeddedCatalog() {
        PythonVersionCatalog catalog = PythonVersionCatalog.getInstance();
        PythonInstaller.DescriptorImpl descriptor = new PythonInstaller.DescriptorImpl();
        ListBoxModel ids = descriptor.doFillIdItems();
        assertEquals(catalog.getAvailableVersions(), values(ids));
        // The first entry is the newest version, labelled with a Python prefix.
        assertEquals("Python " + catalog.getLatestVersion(), ids.get(0).name);

        String resolved = catalog.resolveVersion("3.12");
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckId(" ").kind);
        // A blank id is an error, while an id such as 2.7 is only a warning.
        assertEquals(FormValidation.Kind.WARNING, descriptor.doCheckId("2.7").kind);
        FormValidation prefix = descriptor.doCheckId("3.12");
        assertEquals(FormValidation.Kind.OK, prefix.kind);
        assertEquals("Resolves to bundled release: " + resolved, prefix.getMessage());
        // An exact release passes without a message, unlike the prefix above.
        assertNull(descriptor.doCheckId(resolved).getMessage());

        assertFalse(catalog.getUvVersions().isEmpty());
        List<String> uv = new ArrayList<>(List.of("latest", "0.1.2"));
        uv.addAll(catalog.getUvVersions());
        // The field's current value is trimmed and listed right after latest, ahead of the
        // catalog's versions.
        assertEquals(uv, values(descriptor.doFillUvVersionItems(" 0.1.2 ")));
        uv.remove("0.1.2");
        // Latest in any case matches the fixed first entry, so no extra one is added; the step's
        // form offers the same list.
        assertEquals(uv, values(new WithPythonStep.DescriptorImpl().doFillUvVersionItems("Latest")));
    }
}
