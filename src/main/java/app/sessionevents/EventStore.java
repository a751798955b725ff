/*
 * Stores session events as JSON files and lists the report and session files held by a FileStore.
 * recordEvent encodes an event and writes it under a name built from a per-instance counter. It
 * then deletes the lowest-numbered event files of that session until no more than the configured
 * number remain. readFile and writeFile move text as UTF-8, and the listing methods sort by file
 * name rather than by timestamps. The atomic counter is the only mutable state and is shared by
 * every caller of one instance.
 */
package app.sessionevents;

import android.util.Log;

import app.filefilters.SessionFileFilters;
import app.jsonencoding.JsonEncoder;
import app.reportmodel.Report;
import app.reportserialization.ReportSerialization;
import app.reportsettings.SettingsController;
import app.reportsettings.SettingsProvider;
import app.text.TextConcat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes session events to files and keeps the number of event files per session within the configured limit.
 */
public class EventStore {
    /**
     * Also the name-prefix length that FileNameComparator.BY_PREFIX compares: 'event' plus ten
     * digits is 15 characters, so a trailing '_' is ignored.
     */
    public static final int MAX_EVENT_FILES = 15;

    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final ReportSerialization serializer = new ReportSerialization();

    public static final Comparator<? super File> NEWEST_FIRST = FileNameComparator.REVERSE_NAME;

    public static final FilenameFilter EVENT_FILTER = EventFileFilter.INSTANCE;

    public final AtomicInteger eventCounter = new AtomicInteger(0);
    public final SettingsProvider config;
    public final FileStore storage;

    public EventStore(FileStore fileStoreIo, SettingsProvider config) {
        this.storage = fileStoreIo;
        this.config = config;
    }

    /**
     * Reads 8192-byte chunks until read returns -1 and decodes the whole content as UTF-8 in one
     * step, so a multi-byte character split across two chunks is still decoded correctly.
     */
    public static String readFile(File file) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    return new String(bytesOut.toByteArray(), UTF8);
                }

                bytesOut.write(buffer, 0, read);
            }
        }
    }

    public static void writeFile(File file, String data) throws IOException {
        // Replaces any existing content; the finally block closes the stream even when writing
        // fails, and the exception still propagates.
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
        try {
            writer.write(data);
        } finally {
            writer.close();
        }
    }

    public final void deleteFiles(List<File> files) {
        Iterator iterator = files.iterator();

        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            file.delete();
        }

    }

    /**
     * Pending and regular report files are sorted together in reverse name order; separate report
     * files are sorted on their own and appended after them, so they always come last.
     */
    public final List<File> listPendingFiles() {
        List pendingFiles = (List) (new ArrayList());

        pendingFiles.addAll(this.storage.getPendingReportFiles());

        pendingFiles.addAll(this.storage.getReportFiles());

        Collections.sort(pendingFiles, NEWEST_FIRST);

        List separateFiles = this.storage.getSeparateReportFiles();

        Collections.sort(separateFiles, NEWEST_FIRST);

        pendingFiles.addAll(separateFiles);

        return pendingFiles;
    }


    public SortedSet<String> listSessionIds() {
        // The TreeSet drops duplicate names, and descendingSet returns the names in reverse
        // lexicographic order.
        return (new TreeSet<String>(FileStore.toList(((File) storage.sessionsDir).list()))).descendingSet();
    }

    public void recordEvent(Report.Session.Event ndkEvent, String sessionId, boolean synchronous) {
        // The limit comes from session settings, not from MAX_EVENT_FILES.
        int maxEventFiles = ((SettingsController) this.config).getSettings().getSessionSettings().maxEvents;

        Objects.requireNonNull(serializer);
        JsonEncoder encoder = (JsonEncoder) ReportSerialization.ENCODER;
        Objects.requireNonNull(encoder);
        StringWriter writer = new StringWriter();
        // Encoding failures are swallowed, so whatever text was produced is still written.
        try {
            encoder.encode(ndkEvent, writer);
        } catch (IOException ignored) {
        }
        String eventJson = writer.toString();

        int events = this.eventCounter.getAndIncrement();
        // Counter 7 gives 'event0000000007', or 'event0000000007_' for a synchronous event;
        // zero-padding keeps name order the same as counter order.
        String eventFileName = TextConcat.concat("event", String.format(Locale.US, "%010d", Integer.valueOf(events)),
                synchronous ? "_" : "");

        try {
            writeFile(this.storage.getSessionFile(sessionId, eventFileName), eventJson);
        } catch (IOException exception) {
            // A write failure is only logged, and the pruning below still runs.
            Log.w("FirebaseCrashlytics", "Could not persist event for session " + sessionId, exception);
        }

        // Delete the oldest event files of the session beyond the configured limit.
        List eventFiles = FileStore.toList(this.storage.getSessionDir(sessionId).listFiles(SessionFileFilters.EVENT_FILES));
        Collections.sort(eventFiles, FileNameComparator.BY_PREFIX);
        int remaining = eventFiles.size();
        Iterator iterator = eventFiles.iterator();

        while (iterator.hasNext()) {
            File eventFile = (File) iterator.next();
            // Files are visited from the lowest counter up; with 5 files and a limit of 3, the
            // first two are deleted.
            if (remaining <= maxEventFiles) {
                break;
            }

            FileStore.deleteFile(eventFile);
            --remaining;
        }

    }
}
