package CZ;

import KZ.ScriptInterpreter;

import com.quadebex.common.util.StrUtil;
import com.quadebex.viewer.report.export.urf.UbiDocument;
import com.quadebex.viewer.report.preview.UbiViewer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

public class ExportManager implements FZ.ExportHandler {
	/** report*/
	public AZ.Report report;
	/** parent frame */
	private JFrame frame;
	/** total page count */
	private int pageCount;
	/** page currently being calculated */
	private int pageIndex;
	/** first page to export */
	private int fromPage = 0;
	/** last page to export */
	private int toPage = 0;
	/** scale */
	private double scale;

	/** export type */
	private String exportType = null;

	/** paper width */
	private double paperWidth;
	/** paper height */
	private double paperHeight;
	/** right margin */
	private double rightMargin;
	/** bottom margin */
	private double bottomMargin;
	/** left margin */
	private double left;
	/** top margin */
	private double top;
	/** print option */
	private String printOption;

	/**viewer */
	private UbiViewer viewer;

	// adjustpage
	private boolean adjustPage = false;
	// line separator used in debug logs
	private String lineSeparator = System.getProperty("line.separator");
	
	private Exporter exporter = null;

	/**
	 * Creates the exporter.
	 * 
	 * @param viewer Viewer
	 * @param frame JFrame
	 */
	public ExportManager(UbiViewer viewer, JFrame frame) {
		this.viewer = viewer;
		this.frame = frame;
		this.scale = 1;
		// Read once at construction, so later changes to viewer.adjustpage are not seen.
		this.adjustPage = viewer.adjustpage;
	}

	/**
	 * resetVariable()
	 * 
	 */
	private void resetState() {
		this.pageCount = 0;
	}

	/**
	 * Runs the report script registered under the given type.
	 */
	private void runScript(String scriptType) {
		LI.Script script = (LI.Script) this.report.getScripts()
				.get(scriptType);
		if (script != null) {
			StringBuffer sb = new StringBuffer();
			// When logId is empty, messages go to System.out. Otherwise they go to FZ.ViewerLog.log with
			// the viewer prefix.
			if (!"".equals(viewer.logId) && viewer.isDebug) {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB"))
						.append("[I]" + viewer.logPrefix
								+ "[EXECUTE SCRIPT] > START")
						.append(lineSeparator);
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB"))
						.append("[I]" + viewer.logPrefix
								+ "[EXECUTE SCRIPT] > TYPE : " + scriptType);
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}

			ScriptInterpreter interpreter = new ScriptInterpreter(report,
					script.getSource() + "\n/**/");
			try {
				interpreter.CompilationUnit();
				interpreter.run();
			} catch (Exception ex) {
				if ("".equals(viewer.logId)) {
					System.out.println(ex.getMessage());
				} else {
					sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB"))
							.append("[I]" + viewer.logPrefix
									+ "[EXECUTE SCRIPT] > EXCEPTION : "
									+ ex.getMessage());
					FZ.ViewerLog.log(sb);
					sb.setLength(0);
				}
			}

			if (!"".equals(viewer.logId) && viewer.isDebug) {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[EXECUTE SCRIPT] > END");
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}
		}
	}

	/**
	 * prepareData()
	 * 
	 */
	private void prepareData() {
		// sql pre
		runScript("sqlPre");

		Vector sectionData = new Vector();
		this.report.getForm().addDatasetIds(sectionData);

		Hashtable hashtable = this.report.getQueries();
		String sqlType = "";

		// Hashtable key order is unspecified, so these keys follow the entries added by getForm().addDatasetIds in
		// no fixed order.
		Enumeration etEnum = hashtable.keys();
		while (etEnum.hasMoreElements()) {
			sqlType = (String) etEnum.nextElement();
			sectionData.addElement(sqlType);
		}
		new EZ.DataLoader().load(report, sectionData);

		// sql post
		runScript("sqlPost");
		this.report.getForm().bindData(this.report);
	}

	/**
	 * calcPages()
	 * 
	 */
	private void calcPages() {
		StringBuffer sb = new StringBuffer();

		if (!"".equals(viewer.logId) && viewer.isDebug) {
			// DEBUG
			sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
					"[I]" + viewer.logPrefix + "[CALC PAGE] > START");
			FZ.ViewerLog.log(sb);
			sb.setLength(0);
		}

		this.pageIndex = 0;
		this.report.currentPage = 0;
		this.report.totalPages = 0;
		this.report.pageRuns = new int[0];

		int step = 0;
		int prevStep = 0;

		// Existing lists are kept and appended to, not cleared.
		if (this.report.sectionPages == null) {
			this.report.sectionPages = new ArrayList();
		}
		if (this.report.sectionNames == null) {
			this.report.sectionNames = new ArrayList();
		}
		this.report.getForm().restart(report);		
		
		this.report.finished = false;
		
		// A 10x10 image gives a throwaway Graphics2D. Pages are laid out here only to count them
		// and set the flags read below, and nothing is kept from the drawing.
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = (Graphics2D) image.getGraphics();
		
		if (viewer.isDebug) {
			if ("".equals(viewer.logId)) {
				System.out.println("calcPage() : " + this.report.finished);
			} else {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[CALC PAGE][DRAW PAGE] > START")
						.append(lineSeparator);
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix
								+ "[CALC PAGE][DRAW PAGE] > FORM FLAG : "
								+ report.finished);
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}
		}
		// The loop ends only when report.finished becomes true during a page. There is no page limit here.
		while (!this.report.finished) {
			this.pageIndex++;
			this.report.currentPage = this.pageIndex;
			// remember the first page of each new section position
			int sectionPos = this.report.getForm().getSection(1)
					.getPosition();
			// prevStep starts at 0, so the first page always records an entry. sectionPages gets the page
			// number and sectionNames the name for each change of section position.
			if (prevStep != sectionPos) {
				prevStep = this.report.getForm().getSection(1).getPosition();
				this.report.sectionPages.add(new Integer(this.report.currentPage));
				String sectionName = "";
				if (prevStep == 1) {
					sectionName = this.report.getForm().getSection(1).getId();
				} else {
					sectionName = this.report.getForm().getSection(1)
							.getRow(prevStep - 2).getId();
				}
				this.report.sectionNames.add(sectionName);
			}
			// Each page gets a fresh report.pageTable before drawPage.
			this.report.pageTable = new Hashtable();

			if ("".equals(viewer.logId) && viewer.isDebug) {
				System.out.println("drawPage() Start : " + this.pageIndex);
			}			
			this.report.getForm().drawPage(this.report, pg, 0, false, this.scale, 0, 0);

			if (viewer.isDebug) {
				if ("".equals(viewer.logId)) {
					System.out.println("drawPage() End : " + this.pageIndex);
				} else if (viewer.isDetail) {
					// DEBUG
					sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB"))
							.append(
									"[I]" + viewer.logPrefix
											+ "[CALC PAGE][DRAW PAGE] > PAGE : "
											+ this.pageIndex);
					FZ.ViewerLog.log(sb);
					sb.setLength(0);
				}
			}

			// record runs of pages in pageRuns: positive for runs flagged by chunkPage, negative for the others
			if (this.report.chunkPage) {
				// Example: page flags chunkPage = true, true, false, false, false give pageRuns = [3, -2]. The
				// unflagged page that ends a flagged run is counted in that positive run. The next
				// unflagged page starts a new negative entry, and each page after it decrements
				// that entry.
				step++;
			} else {

				// If the loop ends while step > 0, that trailing flagged run is never appended to
				// pageRuns.
				if (step > 0 && !this.report.chunkPage) {
					step++;
					int[] temp = this.report.pageRuns;
					this.report.pageRuns = new int[temp.length + 1];
					System.arraycopy(temp, 0, this.report.pageRuns, 0, temp.length);
					this.report.pageRuns[temp.length] = step;

					step = 0;
				} else {
					if ((this.report.pageRuns.length == 0)
							|| (this.report.pageRuns[this.report.pageRuns.length - 1] > 0)) {
						int[] temp = this.report.pageRuns;
						this.report.pageRuns = new int[temp.length + 1];

						System.arraycopy(temp, 0, this.report.pageRuns, 0, temp.length);
						this.report.pageRuns[temp.length] = -1;
					} else {
						this.report.pageRuns[this.report.pageRuns.length - 1]--;
					}
				}
			}
		}

		if (viewer.isDebug && !"".equals(viewer.logId)) {
			// DEBUG
			sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB"))
					.append("[I]" + viewer.logPrefix + "[CALC PAGE][DRAW PAGE] > END");
			FZ.ViewerLog.log(sb);
			sb.setLength(0);
		}

		this.pageCount = this.pageIndex;
		this.report.totalPages = this.pageIndex;
		
		if (viewer.isDebug) {
			if ("".equals(viewer.logId)) {
				System.out.println("calcPage() END : " + this.pageCount);
			} else {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[CALC PAGE] > TOTALPAGE : "
								+ this.pageCount).append(lineSeparator);
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[CALC PAGE] > END");
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}
		}
	}

	/**
	 *   loadReportSize()
	 *  
	 */
	private void loadReportSize() {
		if (viewer.isURF && viewer.urfDocument != null) {
			this.left = viewer.urfDocument.getLeft() * this.scale;
			this.top = viewer.urfDocument.getTop() * this.scale;
			this.paperWidth = viewer.urfDocument.getWidth() * this.scale;
			this.paperHeight = viewer.urfDocument.getHeight() * this.scale;
			this.rightMargin = viewer.urfDocument.getRight() * this.scale;
			this.bottomMargin = viewer.urfDocument.getBottom() * this.scale;
			this.printOption = viewer.urfDocument.getPrintOption();

			// copy the URF page layout into the report setup
			this.report.getSetup().setLeft(left);
			this.report.getSetup().setTop(top);
			this.report.getSetup()
					.setBodyWidth(
							paperWidth - rightMargin
									- left);
			this.report.getSetup().setBodyHeight(
					paperHeight - bottomMargin - top);
			this.report.getSetup().setOrientation(viewer.urfDocument.getOrientation());
			this.report.getSetup().setPaper(viewer.urfDocument.getPaper());
		} else {
			LI.PageSetup reportSetup = report.getSetup();
			this.left = reportSetup.left() * this.scale;
			this.top = reportSetup.top() * this.scale;
			this.paperWidth = reportSetup.paperWidth() * this.scale;
			this.paperHeight = reportSetup.paperHeight() * this.scale;
			this.rightMargin = reportSetup.right() * this.scale;
			this.bottomMargin = reportSetup.bottom() * this.scale;
			this.printOption = reportSetup.printOption();
		}
	}

	/**
	 * Builds a URF document from the given report.
	 * 
	 * @return ubiDocument
	 */
	public final UbiDocument makeDocument(AZ.Report reportlet) {
		StringBuffer sb = new StringBuffer();
		UbiDocument ubiDoc = null;

		try {
			this.report = reportlet;
						
			resetState();
		
			prepareData();
		
			calcPages();
		
			this.exportType = "URF";
		
			LI.PageSetup reportSetup = this.report
					.getSetup();
			// Read without scale, unlike loadReportSize.
			this.left = reportSetup.left();
			this.top = reportSetup.top();
			this.paperWidth = reportSetup.paperWidth();
			this.paperHeight = reportSetup.paperHeight();
			this.rightMargin = reportSetup.right();
			this.bottomMargin = reportSetup.bottom();
			this.printOption = reportSetup.printOption();
			
			// Uses the same type code as the URF exporter branch, and it is set before getForm().restart(report)
			// runs.
			this.report.exportCode = 17;
			this.report.getForm().restart(this.report);						
		
			ubiDoc = new UrfExporter(this.viewer, this.frame, this.report, 1,
                this.pageCount, this.paperWidth, this.paperHeight,
                this.rightMargin, this.bottomMargin, this.left,
                this.top, this.scale, this.exportType).makeDocument();
			
			ubiDoc.setPrintOption(this.printOption);
		} catch (Exception ex) {
			if ("".equals(viewer.logId)) {
				ex.printStackTrace();
			} else {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[MAKE DOCUMENT] > EXCEPTION : "
								+ ex.getMessage());
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}
		}
		// Null when any step throws. The exception is only logged.
		return ubiDoc;
	}
	
	/**
	 * Writes the report as a stream document and returns the next start page.
	 * 
	 * @param reportlet
	 */
	public final int writeMultiReport(AZ.Report reportlet, int totalReportPgCount, int reportIdx, int startPage) throws O.ExportException, IOException, InterruptedException {
		
		StringBuffer sb = new StringBuffer();
		
		try {
			this.report = reportlet;
			
			resetState();
		
			prepareData();
		
			calcPages();
		
			this.exportType = "URF";
		
			LI.PageSetup reportSetup = this.report.getSetup();
			this.left = reportSetup.left();
			this.top = reportSetup.top();
			this.paperWidth = reportSetup.paperWidth();
			this.paperHeight = reportSetup.paperHeight();
			this.rightMargin = reportSetup.right();
			this.bottomMargin = reportSetup.bottom();
			this.printOption = reportSetup.printOption();
			
			this.report.exportCode = 17;
			this.report.getForm().restart(this.report);
			
			new UrfExporter(this.viewer, this.frame, this.report, 1,
	                this.pageCount, this.paperWidth, this.paperHeight,
	                this.rightMargin, this.bottomMargin, this.left,
	                this.top, this.scale, viewer.exportType).append(reportlet, totalReportPgCount, reportIdx, startPage);

			// update the page count in the multi report xml file
			if (viewer.exportType.toUpperCase().indexOf('G') == -1 && totalReportPgCount > 0) {
				// The XML file shares the output path of viewer.exportPath with its extension replaced by
				// .xml. A path with no dot throws here, and the outer catch logs and rethrows it.
				String xmlFilepath = viewer.exportPath.
				substring(0, viewer.exportPath.lastIndexOf("."))+".xml";
				RandomAccessFile rf = null;
				if (xmlFilepath != null && !"".equals(xmlFilepath)) {
					try {
						rf = new RandomAccessFile(xmlFilepath, "rw");

						// the second line holds the pagecount attribute
						String line = rf.readLine();
						// Offset is the start of the second line, so seek(offset + po) lands on
						// "pagecount=" within that line.
						long offset = rf.getFilePointer();
						line = rf.readLine();

						String pageCountStr  = "pagecount=";
						String pageCountStr2 = "\""+ String.valueOf((startPage + pageCount)) + "\"";

						int po = line.indexOf(pageCountStr);

						// The attribute is overwritten in place by writing exactly 20 bytes at the
						// position of "pagecount=". Those are the 10 bytes of the name plus the
						// first 10 bytes of the quoted, padded count. For example, startPage 5
						// plus pageCount 12 writes pagecount="17" followed by padding. The rest of
						// the file is not shifted.
						pageCountStr = (pageCountStr)+ StrUtil.rpad(pageCountStr2,20);
						
						rf.seek(offset+po);
						rf.write(pageCountStr.getBytes(), 0, 20);
					} catch (Exception e) {
						if ("".equals(viewer.logId)) {
							System.out.println("[MultiReport]pagecount update error!");
						} else {
							// DEBUG
							sb.append(FZ.ViewerLog.format(viewer.logId,"UBIVIEWLIB")).append(
									"[I]"+this.viewer.logPrefix+"[MAKE STREAM_DOCUMENT] > EXCEPTION : [MultiReport]pagecount update error! - "+e.getMessage());
							FZ.ViewerLog.log(sb);				
							sb.setLength(0);
						}
					} finally {
						if (rf != null) {
							try {
								rf.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} // end if xmlFilepath
			} // end if
			
		} catch (Exception ex) {
			if ("".equals(viewer.logId)) {
				ex.printStackTrace();
			} else {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[MAKE STREAM_DOCUMENT] > EXCEPTION : "
								+ ex.getMessage());
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}
			throw ex;
		}
		
		// Next start page for the following report. An exception is logged and rethrown.
		return startPage + this.pageCount;
	}

	/**
	 * <pre>
	 *  Exports all calculated pages.
	 * </pre>
	 * 
	 * @param viewMode
	 *            view mode
	 * @param type
	 *            export type
	 * @param param
	 *            export option
	 */
	public final void exportPages(int viewMode, String type, String param)
			throws O.ExportException, IOException, InterruptedException {

		// Scale is forced to 1 before loadReportSize, so the sizes passed to the exporter are
		// unscaled. The page range is always the whole report, from 1 to pageCount.
		scale = 1;

		this.exportType = type;

		this.fromPage = 1;
		this.toPage = pageCount;

		// The size fields must be loaded before finish(), because every exporter is built from
		// them.
		loadReportSize();
		finish();
	}

	/**
	 * <pre>
	 *  Exports the report with the default option "D".
	 * </pre>
	 * 
	 * @param param
	 *            export type
	 */
	public final void export(AZ.Report report, int viewMode,
			String param) throws O.ExportException, IOException, InterruptedException {
		export(report, viewMode, param, "D");
	}

	/**
	 * 
	 * @param reportlet
	 *            Report
	 * @param viewMode
	 *            int
	 * @param type
	 *            String (HTML_NO, EXCEL_NO)
	 * @param option
	 *            String
	 */
	public final void export(AZ.Report reportlet, int viewMode,
			String type, String option) throws O.ExportException, IOException, InterruptedException {
		StringBuffer sb = new StringBuffer();
		// reportlet object in viewer
		AZ.Report oldReport = viewer.report;

		try {
			// clone
			this.report = (AZ.Report) reportlet.clone();

			viewer.report = this.report;

				if (viewer.isURF && viewer.urfDocument != null) {
					// URF viewer path. Page count and report.totalPages come from viewer.urfDocument, with no data
					// preparation or page calculation. viewMode is replaced by viewer.urfDocument.getViewMode().
					this.pageCount = this.report.totalPages = viewer.urfDocument.getPageCount();
					exportPages(viewer.urfDocument.getViewMode(), type, option);
				} else {
					// URFIPA with viewer.isFreshRun false skips data preparation and page calculation. It
					// exports with the pageCount already held by this object.
					if(!type.equalsIgnoreCase("URFIPA") || viewer.isFreshRun) {
						if ("".equals(viewer.logId) && viewer.isDebug) {
							// DEBUG
							System.out.println("initPrint()");
						}
	
						resetState();
	
						if ("".equals(viewer.logId) && viewer.isDebug) {
							System.out.println("setData()");
						}
						prepareData();
						if ("".equals(viewer.logId) && viewer.isDebug) {
							System.out.println("setData() END");
						}
	
						if (type.equalsIgnoreCase("HTML_NO"))
							this.report.getForm().setBodyHeight(
									90000000);
	
						if ("".equals(viewer.logId) && viewer.isDebug) {
							System.out.println("calcPage()");
						}
						calcPages();
						if ("".equals(viewer.logId) && viewer.isDebug) {
							System.out.println("calcPage() END");
						}
					}
					exportPages(viewMode, type, option);
				}
			
			// Equivalent to "not URFIPA, or viewer.isFreshRun false". Only URFIPA with viewer.isFreshRun true leaves
			// the clone installed in the viewer. An exception restores it too, and is rethrown.
			if(!type.equalsIgnoreCase("URFIPA") || (type.equalsIgnoreCase("URFIPA") && !viewer.isFreshRun)) {
				viewer.report = oldReport;
			}
		} catch (Exception ex) {
			if ("".equals(viewer.logId)) {
				System.out.println(ex.getMessage());
			} else {
				// DEBUG
				sb.append(FZ.ViewerLog.format(viewer.logId, "UBIVIEWLIB")).append(
						"[I]" + viewer.logPrefix + "[START EXPORT] > EXCEPTION : "
								+ ex.getMessage());
				FZ.ViewerLog.log(sb);
				sb.setLength(0);
			}
			viewer.report = oldReport;
			throw ex;
		}
	}

	/**
	 * <pre>
	 *  Creates and runs the exporter, then notifies the viewer.
	 * </pre>
	 * 
	 */
	private void finish() throws O.ExportException, IOException, InterruptedException {
		if (!viewer.isURF) {
			report.getForm().restart(report);
		}

		createExporter();

		// report.exportCode holds the type code set in createExporter(). URF output (17) does not notify the viewer.
		if (this.report.exportCode != 17) {
			viewer.exportEnded(this.report.exportCode, viewer.exportPath, fromPage, toPage);
		}
	}

	/**
	 * createExporter
	 * 
	 */
	public final void createExporter() throws O.ExportException, IOException,
			InterruptedException {
		if (!exportType.equalsIgnoreCase("URFIPA")) {
			exporter = null;
		}
		if(exportType.equalsIgnoreCase("URFIPA") && viewer.isFreshRun) {
			exporter = null;
		}
		
		// Image exporter
		if (exportType.equalsIgnoreCase("Image")) {
			report.exportCode = 2;
			exporter = new ImageExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("PDF")) // PDF exporter
		{
			report.exportCode = 3;
			exporter = new PdfExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);

		} else if (exportType.equalsIgnoreCase("Hwp")) // HWP exporter
		{
			report.exportCode = 19;
			exporter = new HwpExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Hml")) // Hml exporter
		{
			report.exportCode = 24;
			exporter = new HmlExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Pptx")) {
			report.exportCode = 23;
			exporter = new PptxExporter(this.viewer, this.frame, this.report,
                this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
                this.rightMargin, this.bottomMargin, this.left, this.top,
                this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Docx")) {
			report.exportCode = 25;
			exporter = new DocxExporter(this.viewer, this.frame, this.report,
                this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
                this.rightMargin, this.bottomMargin, this.left, this.top,
                this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Rtf")) // Rtf exporter
		{
			report.exportCode = 22;
			exporter = new RtfExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);

		} else if (exportType.equalsIgnoreCase("Excel")) // Excel
		{
			report.exportCode = 4;

			if (!viewer.isURF) {
				int longestRun = maxRun(report.pageRuns);
				// widen crosstabs for repeated pages
				if (longestRun > 1) {
					paperWidth *= longestRun;
					adjustCrosstabWidths(report, paperWidth);
				}

				// Excel and Text export take page numbers in visible-page terms, so both ends of
				// the range are converted with the run table pageRuns.
				fromPage = countVisiblePages(fromPage, report.pageRuns);
				toPage = countVisiblePages(toPage, report.pageRuns);
			}

			exporter = new ExcelExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType, this.adjustPage);
		} else if (exportType.equalsIgnoreCase("EXCEL_NO")
				|| exportType.equalsIgnoreCase("Excel_NO_FOR")
				|| exportType.equalsIgnoreCase("EXCEL_NO_OMIT")
				|| exportType.equalsIgnoreCase("EXCEL_NO_OMIT_FOR")) {
			report.exportCode = 5;
			if (exportType.equalsIgnoreCase("Excel_NO_FOR")) {
				report.exportCode = 6;
			} else if (exportType.equalsIgnoreCase("EXCEL_NO_OMIT")) {
				report.exportCode = 10;
			} else if (exportType.equalsIgnoreCase("EXCEL_NO_OMIT_FOR")) {
				report.exportCode = 11;
			}

			// The whole report becomes one tall page. Height is multiplied by the number of
			// visible pages over all report.totalPages pages, and width by the longest run. Both must be set
			// before adjustCrosstabs reads them.
			int longestRun = maxRun(report.pageRuns);
			int totalHeight = countVisiblePages(report.totalPages, report.pageRuns);
			paperHeight *= totalHeight;
			paperWidth *= longestRun;
			// toPage becomes the MP row count plus one, and the exporter below always starts at
			// page 1.
			toPage = adjustCrosstabs(report, paperWidth, paperHeight);

			exporter = new ExcelExporter(this.viewer, this.frame, this.report, 1,
					this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType, this.adjustPage);
		} else if (exportType.equalsIgnoreCase("Text")) {
			report.exportCode = 7;
			int longestRun = maxRun(report.pageRuns);

			if (longestRun > 1) {
				paperWidth *= longestRun;
				adjustCrosstabWidths(report, paperWidth);
			}

			fromPage = countVisiblePages(fromPage, report.pageRuns);
			toPage = countVisiblePages(toPage, report.pageRuns);

			exporter = new TextExporter(this.viewer, this.frame, this.report,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("EXCEL_TEXT_NO")
				|| exportType.equalsIgnoreCase("EXCEL_TEXT_NO_OMIT")
				|| exportType.equalsIgnoreCase("TEXT_NO")
				|| exportType.equalsIgnoreCase("TEXT_NO_OMIT")) {
			report.exportCode = 13;
			if (exportType.equalsIgnoreCase("EXCEL_TEXT_NO_OMIT"))
				report.exportCode = 14;
			else if (exportType.equalsIgnoreCase("TEXT_NO"))
				report.exportCode = 8;
			else if (exportType.equalsIgnoreCase("TEXT_NO_OMIT"))
				report.exportCode = 16;

			int longestRun = maxRun(report.pageRuns);
			int totalHeight = countVisiblePages(report.totalPages, report.pageRuns);
			paperHeight *= totalHeight;
			paperWidth *= longestRun;
			toPage = adjustCrosstabs(report, paperWidth, paperHeight);

			exporter = new TextExporter(this.viewer, this.frame, this.report, 1,
					this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("EXCEL_DATA")
					|| exportType.equalsIgnoreCase("TEXT_DATA")
					|| exportType.equalsIgnoreCase("DATA")) {
				// data exporter
				report.exportCode = 15;
				// DATA is normalised to "TEXT_DATA", so the exporter sees only TEXT_DATA or
				// EXCEL_DATA. Sizes are zeroed and a single page is exported.
				if (exportType.equalsIgnoreCase("TEXT_DATA")
						|| exportType.equalsIgnoreCase("DATA")) {
					exportType = "TEXT_DATA";
					report.exportCode = 9;
				}
	
				this.toPage = 1;
				this.paperWidth = 0.0;
				this.paperHeight = 0.0;
				this.rightMargin = 0.0;
				this.bottomMargin = 0.0;
				this.left = 0.0;
				this.top = 0.0;
				
				exporter = new TextExporter(this.viewer, this.frame, this.report, 1,
						this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("URF")
					|| exportType.equalsIgnoreCase("URFI")
					|| exportType.equalsIgnoreCase("URFP")
					|| exportType.equalsIgnoreCase("URFIP")
					|| exportType.equalsIgnoreCase("URFA")
					|| exportType.equalsIgnoreCase("URFIA")
					|| exportType.equalsIgnoreCase("URFPA")
					|| exportType.equalsIgnoreCase("URFIPA")
					|| exportType.equalsIgnoreCase("URFIGA")
					|| exportType.equalsIgnoreCase("URFIPGA")
					|| exportType.equalsIgnoreCase("URFDRM")
					|| exportType.equalsIgnoreCase("URFMARKANY")) {
				// URF exporter
				report.exportCode = 17;
				exporter = new UrfExporter(this.viewer, this.frame, this.report,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("HTML")) // html exporter
			{
				report.exportCode = 20;
				exporter = new HtmlExporter(this.viewer, this.frame, this.report,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("HTML_NO") || exportType.equalsIgnoreCase("HTML_HANDY")) // html exporter
			{
				report.exportCode = 21;
				exporter = new HtmlExporter(this.viewer, this.frame, this.report,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("Excel_xml")) {
				report.exportCode = 26;
	
				if (!viewer.isURF) {
					int longestRun = maxRun(report.pageRuns);
					if (longestRun > 1) {
						paperWidth *= longestRun;
						adjustCrosstabWidths(report, paperWidth);
					}
	
					fromPage = countVisiblePages(fromPage, report.pageRuns);
					toPage = countVisiblePages(toPage, report.pageRuns);
				}
				exporter = new XlsxExporter(this.viewer, this.frame, this.report,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("Excel_xml_no")
					|| exportType.equalsIgnoreCase("Excel_xml_no_omit")) {
				report.exportCode = 27;
	
				if (exportType.equalsIgnoreCase("Excel_xml_no_omit"))
					report.exportCode = 28;
	
				int longestRun = maxRun(report.pageRuns);
				int totalHeight = countVisiblePages(report.totalPages, report.pageRuns);
				paperHeight *= totalHeight;
				paperWidth *= longestRun;
				toPage = adjustCrosstabs(report, paperWidth, paperHeight);
	
				exporter = new XlsxExporter(this.viewer, this.frame, this.report,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			}

		if (exporter == null) throw new O.ExportException("Unknown export type: " + exportType);
		exporter.export();
	}

	/**
	 * countVisiblePages
	 * 
	 * @param pages
	 *            int
	 * @param bits
	 *            int[]
	 * @return int
	 */
	public static final int countVisiblePages(int pages, int[] bits) {
		// Converts a physical page number into the count of visible pages. A positive run counts
		// as one page however long it is, and a negative run counts each of its pages. Example
		// with bits = [3, -2]: pages 2 gives 1, and pages 5 gives 1 + (5 - 3) = 3. An empty array
		// gives 0. A page past the end of all runs gives the full count.
		int cnt = 0;
		int repeatSum = 0;
		int hideSum = 0;

		for (int i = 0; i < bits.length; i++) {
			if (bits[i] < 0) {
				repeatSum += -bits[i];
			} else {
				cnt++;
				repeatSum += bits[i];
			}

			if (pages <= repeatSum) {
				if (bits[i] < 0)
					cnt += pages - hideSum;

				break;
			} else {
				if (bits[i] < 0)
					cnt += -bits[i];
			}

			hideSum = repeatSum;
		}
		return cnt;
	}

	/**
	 * Returns the largest value in bits, at least 1.
	 * 
	 * @param bits
	 *            int[]
	 * @return int
	 */
	public static final int maxRun(int[] bits) {
		// Starts at 1, so a report with no positive runs keeps the paper width unchanged when
		// multiplied. Example: [3, -2, 2] gives 3.
		int max = 1;
		for (int i = 0; i < bits.length; i++)
			if (max < bits[i]) {
				max = bits[i];
			}

		return max;
	}

	/**
	 * Stretches the single element of the MP section and of each MP row to the
	 * given size and returns the row count plus one.
	 * 
	 * @param reportlet
	 *            Report
	 * @param crossWidth
	 *            double
	 * @param paperHeight
	 *            double
	 * @return int
	 */
	private int adjustCrosstabs(AZ.Report reportlet,
			double crossWidth, double paperHeight) {
		// Starts at 1 and adds one per MP row. This count is used as the last page number of the
		// single-page exports.
		int cnt = 1;
		AZ.Section mp = reportlet.getForm().getSection(
				"MP");

		EZ.ReportElement basepos = null;

		// Only an MP section with exactly one element is resized, and likewise only rows with
		// exactly one element. Values are truncated to int before getX() or getY() is subtracted.
		if (mp.getElementCount() == 1) {

			basepos = mp.getElement(0);

			if (basepos.getType().equals("CROSSTAB")) {
				basepos.setWidth((int) crossWidth - basepos.getX());
				basepos.setHeight((int) paperHeight - basepos.getY());
			} else {
				basepos.setHeight((int) paperHeight - basepos.getY());
			}
		}

		for (int i = 0; i < mp.getRowCount(); i++) {
			cnt++;
			AZ.Row row = mp.getRow(i);

			if (row.getElementCount() == 1) {
				basepos = row.getElement(0);

				if (basepos.getType().equals("CROSSTAB")) {
					basepos.setWidth((int) crossWidth - basepos.getX());
					basepos.setHeight((int) paperHeight - basepos.getY());
				} else {
					basepos.setHeight((int) paperHeight - basepos.getY());
				}
			}
		}

		return cnt;
	}

	/**
	 * Sets the width of every crosstab in the MP section.
	 * 
	 * @param reportlet
	 *            Report
	 * @param crossWidth
	 *            double
	 */
	private void adjustCrosstabWidths(
			AZ.Report reportlet, double crossWidth) {
		AZ.Section mp = reportlet.getForm().getSection(
				"MP");
		EZ.ReportElement basepos = null;

		for (int i = 0; i < mp.getElementCount(); i++) {
			basepos = mp.getElement(i);

			if (basepos.getType().equals("CROSSTAB")) {
				basepos.setWidth((int) crossWidth - basepos.getX());
			} else if (basepos.getType().equals("MDC")) {
				EZ.Container contain = (EZ.Container) basepos;

				for (int a = 0; a < contain.getBodyCount(); a++) {
					AZ.Section bodySec = contain.getBody(a);

					for (int b = 0; b < bodySec.getElementCount(); b++) {
						basepos = bodySec.getElement(b);

						if (basepos.getType().equals("CROSSTAB")) {
							basepos.setWidth((int) crossWidth - basepos.getX());
						}
					}

					for (int b = 0; b < bodySec.getRowCount(); b++) {
						AZ.Row row1 = bodySec.getRow(b);

						for (int c = 0; c < row1.getElementCount(); c++) {
							basepos = row1.getElement(c);

							// Crosstabs in rows of an MDC body subtract the container's getX().
							// Crosstabs placed directly in the body subtract their own getX(). Only
							// one level of MDC nesting is visited.
							if (basepos
									.getType().equals(
											"CROSSTAB")) {
								// measured from the containing MDC
								basepos.setWidth((int) crossWidth - contain.getX());
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < mp.getRowCount(); i++) {
			AZ.Row row = mp.getRow(i);

			for (int j = 0; j < row.getElementCount(); j++) {
				basepos = row.getElement(j);

				if (basepos.getType().equals("CROSSTAB")) {
					basepos.setWidth((int) crossWidth - basepos.getX());
				} else if (basepos.getType().equals("MDC")) {
					EZ.Container contain = (EZ.Container) basepos;

					for (int a = 0; a < contain.getBodyCount(); a++) {
						AZ.Section bodySec = contain.getBody(a);

						for (int b = 0; b < bodySec.getElementCount(); b++) {
							basepos = bodySec.getElement(b);

							if (basepos.getType().equals("CROSSTAB")) {
								basepos.setWidth((int) crossWidth - basepos.getX());
							}
						}

						for (int b = 0; b < bodySec.getRowCount(); b++) {
							AZ.Row row1 = bodySec.getRow(b);

							for (int c = 0; c < row1.getElementCount(); c++) {
								basepos = row1.getElement(c);

								if (basepos.getType().equals(
										"CROSSTAB")) {
									// measured from the containing MDC
									basepos.setWidth((int) crossWidth - contain.getX());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns whether the MP section has at most one element per level and no
	 * crosstab inside a multi data container.
	 */
	public static final boolean hasSingleElements(
			AZ.Report reportlet) {
		boolean result = true;

		AZ.Section mp = reportlet.getForm().getSection(
				"MP");
		EZ.ReportElement element = null;
		
		// Returns false for more than one top-level MP element, for any MP row with more than one
		// element, or for a crosstab one level inside an MDC. An MP with no elements or rows
		// returns true.
		if(mp.getElementCount() > 1) return false; // more than one element is not simple
		
		for (int i = 0; i < mp.getElementCount(); i++) {
			element = mp.getElement(i);

			if (element.getType().equals("MDC")) {
				EZ.Container contain = (EZ.Container) element;

				for (int a = 0; a < contain.getBodyCount(); a++) {
					AZ.Section bodySec = contain.getBody(a);

					for (int b = 0; b < bodySec.getElementCount(); b++) {
						element = bodySec.getElement(b);

						if (element.getType().equals("CROSSTAB")) {
							return false;
						}
					}

					for (int b = 0; b < bodySec.getRowCount(); b++) {
						AZ.Row row1 = bodySec.getRow(b);

						for (int c = 0; c < row1.getElementCount(); c++) {
							element = row1.getElement(c);

							if (element.getType().equals("CROSSTAB")) {
								return false;
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < mp.getRowCount(); i++) {
			AZ.Row row = mp.getRow(i);
			
			if(row.getElementCount() > 1) return false; // a row with more than one element is not simple
			for (int j = 0; j < row.getElementCount(); j++) {
				element = row.getElement(j);

				if (element.getType().equals("MDC")) {
					EZ.Container contain = (EZ.Container) element;

					for (int a = 0; a < contain.getBodyCount(); a++) {
						AZ.Section bodySec = contain.getBody(a);

						for (int b = 0; b < bodySec.getElementCount(); b++) {
							element = bodySec.getElement(b);

							if (element.getType().equals("CROSSTAB")) {
								return false;
							}
						}

						for (int b = 0; b < bodySec.getRowCount(); b++) {
							AZ.Row row1 = bodySec.getRow(b);

							for (int c = 0; c < row1.getElementCount(); c++) {
								element = row1.getElement(c);
								if (element
										.getType().equals(
												"CROSSTAB")) {
									return false;
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the total page count.
	 * 
	 * @return int
	 */
	public final int getPageCount() {
		// 0 after resetState until calcPages completes. For a URF viewer it is the count taken
		// from viewer.urfDocument.
		return pageCount;
	}
}
