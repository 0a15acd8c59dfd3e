package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of comma-separated values: every field in double quotes, quotes inside a field
 * doubled, rows ended by a newline; a null field is written as an empty one.
 */
public class CsvWriter implements Closeable {

    private final Writer out;

    public CsvWriter(Writer out) {
        this.out = out;
    }

    /**
     * Writes one row; a null row writes nothing.
     */
    public void writeNext(String[] row) throws IOException {
        if (row == null) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) line.append(',');
            line.append('"');
            if (row[i] != null) line.append(row[i].replace("\"", "\"\""));
            line.append('"');
        }
        line.append('\n');
        out.write(line.toString());
    }

    @Override
    public void close() throws IOException {
        out.flush();
        out.close();
    }
}
