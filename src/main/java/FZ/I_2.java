package FZ;

import java.io.IOException;

import com.quadebex.viewer.report.export.urf.UbiDocument;

/**
 * The export manager as the viewer calls it.
 */
public interface I_2 {
	/**
	 * Builds a URF document of the report in memory.
	 *
	 * @param report the report
	 * @return the document, or null on failure
	 */
	UbiDocument I(AZ.F_2 report);

	/**
	 * Writes one report of a multi-report URF.
	 *
	 * @param report the report
	 * @param total the number of reports
	 * @param idx the report's index
	 * @param startPage the pages written before it
	 * @return the next start page
	 * @throws O.A_2 when the report fails
	 * @throws IOException when writing fails
	 * @throws InterruptedException when interrupted
	 */
	int I(AZ.F_2 report, int total, int idx, int startPage) throws O.A_2, IOException, InterruptedException;

	/**
	 * Makes and exports the report.
	 *
	 * @param report the report
	 * @param viewMode the view mode
	 * @param type the export type
	 * @throws O.A_2 when the export fails
	 * @throws IOException when writing fails
	 * @throws InterruptedException when interrupted
	 */
	void I(AZ.F_2 report, int viewMode, String type) throws O.A_2, IOException, InterruptedException;
}
