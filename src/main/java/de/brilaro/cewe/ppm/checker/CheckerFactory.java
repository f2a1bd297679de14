/*
 * Runs a fixed list of PDF checks over a produced file and reports the first failure as a
 * ProductionException. check builds the list, calls each Checker.validate in order, and tags any
 * thrown exception with the class of the checker that raised it before rethrowing it, so later
 * checkers are not run. The one checker here parses the file with PDFParser and fails when any
 * object dictionary names a font containing "emoji". The exception also carries optional issue and
 * project id fields that callers can fill in.
 */
package de.brilaro.cewe.ppm.checker;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.lang.RefBoolean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class CheckerFactory {
    private CheckerFactory() {
    }

    /**
     * Returns normally only when every checker passes; a file that cannot be read as a PDF passes
     * the emoji check, which logs and returns.
     */
    public static void check(File pdf) throws ProductionException {
        List<Checker> checkers = new ArrayList<>();
        checkers.add(new CheckerEmojiPDF());

        for (Checker checker : checkers) {
            try {
                checker.validate(pdf);
            } catch (ProductionException e) {
                // Tags the exception so the caller can tell which check failed.
                e.setCheckerKind(checker.getClass());
                throw e;
            }
        }
    }


    public interface Checker {
        void validate(File pdf) throws ProductionException;
    }


    public static class CheckerEmojiPDF implements Checker {

        @Override
        public void validate(File pdf) throws ProductionException {
            // A mutable holder is needed because the lambda below may only capture effectively
            // final locals.
            RefBoolean hasEmoji = new RefBoolean();
            try {
                PDFParser parser = new PDFParser(pdf);
                try {
                    parser.parse().forEach(element -> {
                        if (element.dictionary != null) {
                            Object fontName = element.dictionary.entries.get("/FontName");
                            // Matches case-insensitively, so a /FontName of "/SomeEmojiFont" sets
                            // the flag; Locale.US keeps lowercasing independent of the default
                            // locale.
                            if (fontName != null && fontName.toString().toLowerCase(Locale.US).contains("emoji")) {
                                hasEmoji.set(true);
                            }
                        }
                        // Returning true lets the walk continue into the children, so every object
                        // is inspected.
                        return true;
                    });
                } finally {
                    // Closing in finally releases both file handles even when parsing fails.
                    parser.close();
                }
            } catch (IOException e) {
                // Unreadable or non-PDF input is only logged, and the check does not fail for it.
                LoggerFactory.getLogger(getClass()).warn("not a pdf ({}): {}", pdf, e.getMessage());
                return;
            }


            if (hasEmoji.get()) {
                throw new ProductionException("An emoji could not be embedded properly. Please remove the emoji and also check if it has been used on other places.");
            }
        }
    }

    /**
     * Being an IOException, it can pass through methods that already declare IOException.
     */
    public static class ProductionException extends IOException {
        @Nullable
        private Issue issue;
        @Nullable
        private Class<? extends Checker> checkerKind;
        @Nullable
        private String projectId;

        public ProductionException() {

        }

        public ProductionException(String s) {
            super(s);
        }

        public ProductionException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public ProductionException(Throwable throwable) {
            super(throwable);
        }

        @Nullable
        public Issue getIssue() {
            return issue;
        }

        public void setIssue(@Nullable Issue issue) {
            this.issue = issue;
        }

        @Nullable
        public Class<? extends Checker> getCheckerKind() {
            return checkerKind;
        }

        public void setCheckerKind(@Nullable Class<? extends Checker> checkerKind) {
            this.checkerKind = checkerKind;
        }

        @Nullable
        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(@Nullable String projectId) {
            this.projectId = projectId;
        }
    }


}
