package FZ;

import java.io.IOException;

import com.quadebex.viewer.report.export.urf.UbiDocument;

/**
 * The export manager as the viewer calls it.
 */
public interface ExportHandler {
	/**
	 * Builds a URF document of the report in memory.
	 *
	 * @param report the report
	 * @return the document, or null on failure
	 */
	UbiDocument makeDocument(AZ.Report report);

	/**
	 * Writes one report of a multi-report URF.
	 *
	 * @param report the report
	 * @param total the number of reports
	 * @param idx the report's index
	 * @param startPage the pages written before it
	 * @return the next start page
	 * @throws O.ExportException when the report fails
	 * @throws IOException when writing fails
	 * @throws InterruptedException when interrupted
	 */
	int writeMultiReport(AZ.Report report, int total, int idx, int startPage) throws O.ExportException, IOException, InterruptedException;

	/**
	 * Makes and exports the report.
	 *
	 * @param report the report
	 * @param viewMode the view mode
	 * @param type the export type
	 * @throws O.ExportException when the export fails
	 * @throws IOException when writing fails
	 * @throws InterruptedException when interrupted
	 */
	void export(AZ.Report report, int viewMode, String type) throws O.ExportException, IOException, InterruptedException;
}
