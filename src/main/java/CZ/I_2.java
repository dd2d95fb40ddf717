package CZ;

import KZ.XI_2;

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

public class I_2 implements FZ.I_2 {
	/** report*/
	public AZ.F_2 Z;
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
	
	private F_2 exporter = null;

	/**
	 * Creates the exporter.
	 * 
	 * @param viewer Viewer
	 * @param frame JFrame
	 */
	public I_2(UbiViewer viewer, JFrame frame) {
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
		LI.O_2 script = (LI.O_2) this.Z.E()
				.get(scriptType);
		if (script != null) {
			StringBuffer sb = new StringBuffer();
			// When FI is empty, messages go to System.out. Otherwise they go to FZ.D_2.log with
			// the viewer prefix.
			if (!"".equals(viewer.FI) && viewer.isDebug) {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB"))
						.append("[I]" + viewer.SI
								+ "[EXECUTE SCRIPT] > START")
						.append(lineSeparator);
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB"))
						.append("[I]" + viewer.SI
								+ "[EXECUTE SCRIPT] > TYPE : " + scriptType);
				FZ.D_2.log(sb);
				sb.setLength(0);
			}

			XI_2 obj = new XI_2(Z,
					script.I() + "\n/**/");
			try {
				obj.CompilationUnit();
				obj.Z();
			} catch (Exception ex) {
				if ("".equals(viewer.FI)) {
					System.out.println(ex.getMessage());
				} else {
					sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB"))
							.append("[I]" + viewer.SI
									+ "[EXECUTE SCRIPT] > EXCEPTION : "
									+ ex.getMessage());
					FZ.D_2.log(sb);
					sb.setLength(0);
				}
			}

			if (!"".equals(viewer.FI) && viewer.isDebug) {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[EXECUTE SCRIPT] > END");
				FZ.D_2.log(sb);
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
		this.Z.H().I(sectionData);

		Hashtable hashtable = this.Z.A();
		String sqlType = "";

		// Hashtable key order is unspecified, so these keys follow the entries added by H().I in
		// no fixed order.
		Enumeration etEnum = hashtable.keys();
		while (etEnum.hasMoreElements()) {
			sqlType = (String) etEnum.nextElement();
			sectionData.addElement(sqlType);
		}
		new EZ.F_2().I(Z, sectionData);

		// sql post
		runScript("sqlPost");
		this.Z.H().I(this.Z);
	}

	/**
	 * calcPages()
	 * 
	 */
	private void calcPages() {
		StringBuffer sb = new StringBuffer();

		if (!"".equals(viewer.FI) && viewer.isDebug) {
			// DEBUG
			sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
					"[I]" + viewer.SI + "[CALC PAGE] > START");
			FZ.D_2.log(sb);
			sb.setLength(0);
		}

		this.pageIndex = 0;
		this.Z.L = 0;
		this.Z.M = 0;
		this.Z.N = new int[0];

		int step = 0;
		int prevStep = 0;

		// Existing lists are kept and appended to, not cleared.
		if (this.Z.BI == null) {
			this.Z.BI = new ArrayList();
		}
		if (this.Z.DI == null) {
			this.Z.DI = new ArrayList();
		}
		this.Z.H().Z(Z);		
		
		this.Z.O = false;
		
		// A 10x10 image gives a throwaway Graphics2D. Pages are laid out here only to count them
		// and set the flags read below, and nothing is kept from the drawing.
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = (Graphics2D) image.getGraphics();
		
		if (viewer.isDebug) {
			if ("".equals(viewer.FI)) {
				System.out.println("calcPage() : " + this.Z.O);
			} else {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[CALC PAGE][DRAW PAGE] > START")
						.append(lineSeparator);
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI
								+ "[CALC PAGE][DRAW PAGE] > FORM FLAG : "
								+ Z.O);
				FZ.D_2.log(sb);
				sb.setLength(0);
			}
		}
		// The loop ends only when Z.O becomes true during a page. There is no page limit here.
		while (!this.Z.O) {
			this.pageIndex++;
			this.Z.L = this.pageIndex;
			// remember the first page of each new section position
			int sectionPos = this.Z.H().I(1)
					.O();
			// prevStep starts at 0, so the first page always records an entry. BI gets the page
			// number and DI the name for each change of section position.
			if (prevStep != sectionPos) {
				prevStep = this.Z.H().I(1).O();
				this.Z.BI.add(new Integer(this.Z.L));
				String sectionName = "";
				if (prevStep == 1) {
					sectionName = this.Z.H().I(1).Z();
				} else {
					sectionName = this.Z.H().I(1)
							.F(prevStep - 2).C();
				}
				this.Z.DI.add(sectionName);
			}
			// Each page gets a fresh Z.p table before drawPage.
			this.Z.p = new Hashtable();

			if ("".equals(viewer.FI) && viewer.isDebug) {
				System.out.println("drawPage() Start : " + this.pageIndex);
			}			
			this.Z.H().drawPage(this.Z, pg, 0, false, this.scale, 0, 0);

			if (viewer.isDebug) {
				if ("".equals(viewer.FI)) {
					System.out.println("drawPage() End : " + this.pageIndex);
				} else if (viewer.JI) {
					// DEBUG
					sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB"))
							.append(
									"[I]" + viewer.SI
											+ "[CALC PAGE][DRAW PAGE] > PAGE : "
											+ this.pageIndex);
					FZ.D_2.log(sb);
					sb.setLength(0);
				}
			}

			// record runs of pages in N: positive for runs flagged by l, negative for the others
			if (this.Z.l) {
				// Example: page flags l = true, true, false, false, false give N = [3, -2]. The
				// unflagged page that ends a flagged run is counted in that positive run. The next
				// unflagged page starts a new negative entry, and each page after it decrements
				// that entry.
				step++;
			} else {

				// If the loop ends while step > 0, that trailing flagged run is never appended to
				// N.
				if (step > 0 && !this.Z.l) {
					step++;
					int[] temp = this.Z.N;
					this.Z.N = new int[temp.length + 1];
					System.arraycopy(temp, 0, this.Z.N, 0, temp.length);
					this.Z.N[temp.length] = step;

					step = 0;
				} else {
					if ((this.Z.N.length == 0)
							|| (this.Z.N[this.Z.N.length - 1] > 0)) {
						int[] temp = this.Z.N;
						this.Z.N = new int[temp.length + 1];

						System.arraycopy(temp, 0, this.Z.N, 0, temp.length);
						this.Z.N[temp.length] = -1;
					} else {
						this.Z.N[this.Z.N.length - 1]--;
					}
				}
			}
		}

		if (viewer.isDebug && !"".equals(viewer.FI)) {
			// DEBUG
			sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB"))
					.append("[I]" + viewer.SI + "[CALC PAGE][DRAW PAGE] > END");
			FZ.D_2.log(sb);
			sb.setLength(0);
		}

		this.pageCount = this.pageIndex;
		this.Z.M = this.pageIndex;
		
		if (viewer.isDebug) {
			if ("".equals(viewer.FI)) {
				System.out.println("calcPage() END : " + this.pageCount);
			} else {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[CALC PAGE] > TOTALPAGE : "
								+ this.pageCount).append(lineSeparator);
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[CALC PAGE] > END");
				FZ.D_2.log(sb);
				sb.setLength(0);
			}
		}
	}

	/**
	 *   loadReportSize()
	 *  
	 */
	private void loadReportSize() {
		if (viewer.isURF && viewer.r != null) {
			this.left = viewer.r.S() * this.scale;
			this.top = viewer.r.A() * this.scale;
			this.paperWidth = viewer.r.B() * this.scale;
			this.paperHeight = viewer.r.D() * this.scale;
			this.rightMargin = viewer.r.F() * this.scale;
			this.bottomMargin = viewer.r.J() * this.scale;
			this.printOption = viewer.r.C();

			// copy the URF page layout into the report setup
			this.Z.C().C(left);
			this.Z.C().I(top);
			this.Z.C()
					.B(
							paperWidth - rightMargin
									- left);
			this.Z.C().Z(
					paperHeight - bottomMargin - top);
			this.Z.C().Z(viewer.r.Q());
			this.Z.C().I(viewer.r.P());
		} else {
			LI.G_2 reportSetup = Z.C();
			this.left = reportSetup.M() * this.scale;
			this.top = reportSetup.K() * this.scale;
			this.paperWidth = reportSetup.B() * this.scale;
			this.paperHeight = reportSetup.D() * this.scale;
			this.rightMargin = reportSetup.F() * this.scale;
			this.bottomMargin = reportSetup.J() * this.scale;
			this.printOption = reportSetup.P();
		}
	}

	/**
	 * Builds a URF document from the given report.
	 * 
	 * @return ubiDocument
	 */
	public final UbiDocument I(AZ.F_2 reportlet) {
		StringBuffer sb = new StringBuffer();
		UbiDocument ubiDoc = null;

		try {
			this.Z = reportlet;
						
			resetState();
		
			prepareData();
		
			calcPages();
		
			this.exportType = "URF";
		
			LI.G_2 reportSetup = this.Z
					.C();
			// Read without scale, unlike loadReportSize.
			this.left = reportSetup.M();
			this.top = reportSetup.K();
			this.paperWidth = reportSetup.B();
			this.paperHeight = reportSetup.D();
			this.rightMargin = reportSetup.F();
			this.bottomMargin = reportSetup.J();
			this.printOption = reportSetup.P();
			
			// Uses the same type code as the URF exporter branch, and it is set before H().Z(Z)
			// runs.
			this.Z.u = 17;
			this.Z.H().Z(this.Z);						
		
			ubiDoc = new W_2(this.viewer, this.frame, this.Z, 1,
                this.pageCount, this.paperWidth, this.paperHeight,
                this.rightMargin, this.bottomMargin, this.left,
                this.top, this.scale, this.exportType).makeDocument();
			
			ubiDoc.I(this.printOption);
		} catch (Exception ex) {
			if ("".equals(viewer.FI)) {
				ex.printStackTrace();
			} else {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[MAKE DOCUMENT] > EXCEPTION : "
								+ ex.getMessage());
				FZ.D_2.log(sb);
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
	public final int I(AZ.F_2 reportlet, int totalReportPgCount, int reportIdx, int startPage) throws O.A_2, IOException, InterruptedException {
		
		StringBuffer sb = new StringBuffer();
		
		try {
			this.Z = reportlet;
			
			resetState();
		
			prepareData();
		
			calcPages();
		
			this.exportType = "URF";
		
			LI.G_2 reportSetup = this.Z.C();
			this.left = reportSetup.M();
			this.top = reportSetup.K();
			this.paperWidth = reportSetup.B();
			this.paperHeight = reportSetup.D();
			this.rightMargin = reportSetup.F();
			this.bottomMargin = reportSetup.J();
			this.printOption = reportSetup.P();
			
			this.Z.u = 17;
			this.Z.H().Z(this.Z);
			
			new W_2(this.viewer, this.frame, this.Z, 1,
	                this.pageCount, this.paperWidth, this.paperHeight,
	                this.rightMargin, this.bottomMargin, this.left,
	                this.top, this.scale, viewer.f).I(reportlet, totalReportPgCount, reportIdx, startPage);

			// update the page count in the multi report xml file
			if (viewer.f.toUpperCase().indexOf('G') == -1 && totalReportPgCount > 0) {
				// The XML file shares the output path of viewer.z with its extension replaced by
				// .xml. A path with no dot throws here, and the outer catch logs and rethrows it.
				String xmlFilepath = viewer.z.
				substring(0, viewer.z.lastIndexOf("."))+".xml";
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
						if ("".equals(viewer.FI)) {
							System.out.println("[MultiReport]pagecount update error!");
						} else {
							// DEBUG
							sb.append(FZ.D_2.format(viewer.FI,"UBIVIEWLIB")).append(
									"[I]"+this.viewer.SI+"[MAKE STREAM_DOCUMENT] > EXCEPTION : [MultiReport]pagecount update error! - "+e.getMessage());
							FZ.D_2.log(sb);				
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
			if ("".equals(viewer.FI)) {
				ex.printStackTrace();
			} else {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[MAKE STREAM_DOCUMENT] > EXCEPTION : "
								+ ex.getMessage());
				FZ.D_2.log(sb);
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
	public final void arraycopy(int viewMode, String type, String param)
			throws O.A_2, IOException, InterruptedException {

		// Scale is forced to 1 before loadReportSize, so the sizes passed to the exporter are
		// unscaled. The page range is always the whole report, from 1 to pageCount.
		scale = 1;
		int[] pages = new int[2];
		pages[0] = 1;
		pages[1] = pageCount;

		this.exportType = type;

		/** fromPage */
		this.fromPage = pages[0];
		/** topage */
		this.toPage = pages[1];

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
	public final void I(AZ.F_2 report, int viewMode,
			String param) throws O.A_2, IOException, InterruptedException {
		I(report, viewMode, param, "D");
	}

	/**
	 * 
	 * @param reportlet
	 *            F_2
	 * @param viewMode
	 *            int
	 * @param type
	 *            String (HTML_NO, EXCEL_NO)
	 * @param option
	 *            String
	 */
	public final void I(AZ.F_2 reportlet, int viewMode,
			String type, String option) throws O.A_2, IOException, InterruptedException {
		StringBuffer sb = new StringBuffer();
		// reportlet object in viewer
		AZ.F_2 oldReport = viewer.M;

		try {
			// clone
			this.Z = (AZ.F_2) reportlet.clone();

			viewer.M = this.Z;

				if (viewer.isURF && viewer.r != null) {
					// URF viewer path. Page count and Z.M come from viewer.r, with no data
					// preparation or page calculation. viewMode is replaced by viewer.r.U().
					this.pageCount = this.Z.M = viewer.r.G();
					arraycopy(viewer.r.U(), type, option);
				} else {
					// URFIPA with viewer.x false skips data preparation and page calculation. It
					// exports with the pageCount already held by this object.
					if(!type.equalsIgnoreCase("URFIPA") || viewer.x) {
						if ("".equals(viewer.FI) && viewer.isDebug) {
							// DEBUG
							System.out.println("initPrint()");
						}
	
						resetState();
	
						if ("".equals(viewer.FI) && viewer.isDebug) {
							System.out.println("setData()");
						}
						prepareData();
						if ("".equals(viewer.FI) && viewer.isDebug) {
							System.out.println("setData() END");
						}
	
						if (type.equalsIgnoreCase("HTML_NO"))
							this.Z.H().Z(
									90000000);
	
						if ("".equals(viewer.FI) && viewer.isDebug) {
							System.out.println("calcPage()");
						}
						calcPages();
						if ("".equals(viewer.FI) && viewer.isDebug) {
							System.out.println("calcPage() END");
						}
					}
					arraycopy(viewMode, type, option);
				}
			
			// Equivalent to "not URFIPA, or viewer.x false". Only URFIPA with viewer.x true leaves
			// the clone installed in the viewer. An exception restores it too, and is rethrown.
			if(!type.equalsIgnoreCase("URFIPA") || (type.equalsIgnoreCase("URFIPA") && !viewer.x)) {
				viewer.M = oldReport;
			}
		} catch (Exception ex) {
			if ("".equals(viewer.FI)) {
				System.out.println(ex.getMessage());
			} else {
				// DEBUG
				sb.append(FZ.D_2.format(viewer.FI, "UBIVIEWLIB")).append(
						"[I]" + viewer.SI + "[START EXPORT] > EXCEPTION : "
								+ ex.getMessage());
				FZ.D_2.log(sb);
				sb.setLength(0);
			}
			viewer.M = oldReport;
			throw ex;
		}
	}

	/**
	 * <pre>
	 *  Creates and runs the exporter, then notifies the viewer.
	 * </pre>
	 * 
	 */
	private void finish() throws O.A_2, IOException, InterruptedException {
		if (!viewer.isURF) {
			Z.H().Z(Z);
		}

		equals();

		// Z.u holds the type code set in equals(). URF output (17) does not notify the viewer.
		if (this.Z.u != 17) {
			viewer.I(this.Z.u, viewer.z, fromPage, toPage);
		}
	}

	/**
	 * createExporter
	 * 
	 */
	public final void equals() throws O.A_2, IOException,
			InterruptedException {
		if (!exportType.equalsIgnoreCase("URFIPA")) {
			exporter = null;
		}
		if(exportType.equalsIgnoreCase("URFIPA") && viewer.x) {
			exporter = null;
		}
		
		// Image exporter
		if (exportType.equalsIgnoreCase("Image")) {
			Z.u = 2;
			exporter = new L_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("PDF")) // PDF exporter
		{
			Z.u = 3;
			exporter = new N_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);

		} else if (exportType.equalsIgnoreCase("Hwp")) // HWP exporter
		{
			Z.u = 19;
			exporter = new H_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Hml")) // Hml exporter
		{
			Z.u = 24;
			exporter = new S_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Pptx")) {
			Z.u = 23;
			exporter = new P_2(this.viewer, this.frame, this.Z,
                this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
                this.rightMargin, this.bottomMargin, this.left, this.top,
                this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Docx")) {
			Z.u = 25;
			exporter = new C_2(this.viewer, this.frame, this.Z,
                this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
                this.rightMargin, this.bottomMargin, this.left, this.top,
                this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("Rtf")) // Rtf exporter
		{
			Z.u = 22;
			exporter = new R_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);

		} else if (exportType.equalsIgnoreCase("Excel")) // Excel
		{
			Z.u = 4;

			if (!viewer.isURF) {
				int maxMax = get(Z.N);
				// widen crosstabs for repeated pages
				if (maxMax > 1) {
					paperWidth *= maxMax;
					adjustCrosstabWidths(Z, paperWidth);
				}

				// Excel and Text export take page numbers in visible-page terms, so both ends of
				// the range are converted with the run table N.
				fromPage = equalsIgnoreCase(fromPage, Z.N);
				toPage = equalsIgnoreCase(toPage, Z.N);
			}

			exporter = new D_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType, this.adjustPage);
		} else if (exportType.equalsIgnoreCase("EXCEL_NO")
				|| exportType.equalsIgnoreCase("Excel_NO_FOR")
				|| exportType.equalsIgnoreCase("EXCEL_NO_OMIT")
				|| exportType.equalsIgnoreCase("EXCEL_NO_OMIT_FOR")) {
			Z.u = 5;
			if (exportType.equalsIgnoreCase("Excel_NO_FOR")) {
				Z.u = 6;
			} else if (exportType.equalsIgnoreCase("EXCEL_NO_OMIT")) {
				Z.u = 10;
			} else if (exportType.equalsIgnoreCase("EXCEL_NO_OMIT_FOR")) {
				Z.u = 11;
			}

			// The whole report becomes one tall page. Height is multiplied by the number of
			// visible pages over all Z.M pages, and width by the longest run. Both must be set
			// before adjustCrosstabs reads them.
			int maxMax = get(Z.N);
			int totalHeight = equalsIgnoreCase(Z.M, Z.N);
			paperHeight *= totalHeight;
			paperWidth *= maxMax;
			// toPage becomes the MP row count plus one, and the exporter below always starts at
			// page 1.
			toPage = adjustCrosstabs(Z, paperWidth, paperHeight);

			exporter = new D_2(this.viewer, this.frame, this.Z, 1,
					this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType, this.adjustPage);
		} else if (exportType.equalsIgnoreCase("Text")) {
			Z.u = 7;
			int maxMax = get(Z.N);

			if (maxMax > 1) {
				paperWidth *= maxMax;
				adjustCrosstabWidths(Z, paperWidth);
			}

			fromPage = equalsIgnoreCase(fromPage, Z.N);
			toPage = equalsIgnoreCase(toPage, Z.N);

			exporter = new U_2(this.viewer, this.frame, this.Z,
					this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
		} else if (exportType.equalsIgnoreCase("EXCEL_TEXT_NO")
				|| exportType.equalsIgnoreCase("EXCEL_TEXT_NO_OMIT")
				|| exportType.equalsIgnoreCase("TEXT_NO")
				|| exportType.equalsIgnoreCase("TEXT_NO_OMIT")) {
			Z.u = 13;
			if (exportType.equalsIgnoreCase("EXCEL_TEXT_NO_OMIT"))
				Z.u = 14;
			else if (exportType.equalsIgnoreCase("TEXT_NO"))
				Z.u = 8;
			else if (exportType.equalsIgnoreCase("TEXT_NO_OMIT"))
				Z.u = 16;

			int maxMax = get(Z.N);
			int totalHeight = equalsIgnoreCase(Z.M, Z.N);
			paperHeight *= totalHeight;
			paperWidth *= maxMax;
			toPage = adjustCrosstabs(Z, paperWidth, paperHeight);

			exporter = new U_2(this.viewer, this.frame, this.Z, 1,
					this.toPage, this.paperWidth, this.paperHeight,
					this.rightMargin, this.bottomMargin, this.left, this.top,
					this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("EXCEL_DATA")
					|| exportType.equalsIgnoreCase("TEXT_DATA")
					|| exportType.equalsIgnoreCase("DATA")) {
				// data exporter
				Z.u = 15;
				// DATA is normalised to "TEXT_DATA", so the exporter sees only TEXT_DATA or
				// EXCEL_DATA. Sizes are zeroed and a single page is exported.
				if (exportType.equalsIgnoreCase("TEXT_DATA")
						|| exportType.equalsIgnoreCase("DATA")) {
					exportType = "TEXT_DATA";
					Z.u = 9;
				}
	
				this.toPage = 1;
				this.paperWidth = 0.0;
				this.paperHeight = 0.0;
				this.rightMargin = 0.0;
				this.bottomMargin = 0.0;
				this.left = 0.0;
				this.top = 0.0;
				
				exporter = new U_2(this.viewer, this.frame, this.Z, 1,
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
				Z.u = 17;
				exporter = new W_2(this.viewer, this.frame, this.Z,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("HTML")) // html exporter
			{
				Z.u = 20;
				exporter = new E_2(this.viewer, this.frame, this.Z,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("HTML_NO") || exportType.equalsIgnoreCase("HTML_HANDY")) // html exporter
			{
				Z.u = 21;
				exporter = new E_2(this.viewer, this.frame, this.Z,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("Excel_xml")) {
				Z.u = 26;
	
				if (!viewer.isURF) {
					int maxMax = get(Z.N);
					if (maxMax > 1) {
						paperWidth *= maxMax;
						adjustCrosstabWidths(Z, paperWidth);
					}
	
					fromPage = equalsIgnoreCase(fromPage, Z.N);
					toPage = equalsIgnoreCase(toPage, Z.N);
				}
				exporter = new Y_2(this.viewer, this.frame, this.Z,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			} else if (exportType.equalsIgnoreCase("Excel_xml_no")
					|| exportType.equalsIgnoreCase("Excel_xml_no_omit")) {
				Z.u = 27;
	
				if (exportType.equalsIgnoreCase("Excel_xml_no_omit"))
					Z.u = 28;
	
				int maxMax = get(Z.N);
				int totalHeight = equalsIgnoreCase(Z.M, Z.N);
				paperHeight *= totalHeight;
				paperWidth *= maxMax;
				toPage = adjustCrosstabs(Z, paperWidth, paperHeight);
	
				exporter = new Y_2(this.viewer, this.frame, this.Z,
						this.fromPage, this.toPage, this.paperWidth, this.paperHeight,
						this.rightMargin, this.bottomMargin, this.left, this.top,
						this.scale, this.exportType);
			}

		if (exporter == null) throw new O.A_2("Unknown export type: " + exportType);
		exporter.I();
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
	public static final int equalsIgnoreCase(int pages, int[] bits) {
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
	public static final int get(int[] bits) {
		// Starts at 1, so a report with no positive runs keeps the paper width unchanged when
		// multiplied. Example: [3, -2, 2] gives 3.
		int temp = 1;
		for (int i = 0; i < bits.length; i++)
			if (temp < bits[i]) {
				temp = bits[i];
			}

		return temp;
	}

	/**
	 * Stretches the single element of the MP section and of each MP row to the
	 * given size and returns the row count plus one.
	 * 
	 * @param reportlet
	 *            F_2
	 * @param crossWidth
	 *            double
	 * @param paperHeight
	 *            double
	 * @return int
	 */
	private int adjustCrosstabs(AZ.F_2 reportlet,
			double crossWidth, double paperHeight) {
		// Starts at 1 and adds one per MP row. This count is used as the last page number of the
		// single-page exports.
		int cnt = 1;
		AZ.B_2 mp = reportlet.H().I(
				"MP");

		EZ.E_2 basepos = null;

		// Only an MP section with exactly one element is resized, and likewise only rows with
		// exactly one element. Values are truncated to int before P() or U() is subtracted.
		if (mp.X() == 1) {

			basepos = mp.A(0);

			if (basepos.R().equals("CROSSTAB")) {
				basepos.S((int) crossWidth - basepos.P());
				basepos.A((int) paperHeight - basepos.U());
			} else {
				basepos.A((int) paperHeight - basepos.U());
			}
		}

		for (int i = 0; i < mp.M(); i++) {
			cnt++;
			AZ.Z_2 temp = mp.F(i);

			if (temp.A() == 1) {
				basepos = temp.B(0);

				if (basepos.R().equals("CROSSTAB")) {
					basepos.S((int) crossWidth - basepos.P());
					basepos.A((int) paperHeight - basepos.U());
				} else {
					basepos.A((int) paperHeight - basepos.U());
				}
			}
		}

		return cnt;
	}

	/**
	 * Sets the width of every crosstab in the MP section.
	 * 
	 * @param reportlet
	 *            F_2
	 * @param crossWidth
	 *            double
	 */
	private void adjustCrosstabWidths(
			AZ.F_2 reportlet, double crossWidth) {
		AZ.B_2 mp = reportlet.H().I(
				"MP");
		EZ.E_2 basepos = null;

		for (int i = 0; i < mp.X(); i++) {
			basepos = mp.A(i);

			if (basepos.R().equals("CROSSTAB")) {
				basepos.S((int) crossWidth - basepos.P());
			} else if (basepos.R().equals("MDC")) {
				EZ.A_2 contain = (EZ.A_2) basepos;

				for (int a = 0; a < contain.C(); a++) {
					AZ.B_2 bodySec = contain.I(a);

					for (int b = 0; b < bodySec.X(); b++) {
						basepos = bodySec.A(b);

						if (basepos.R().equals("CROSSTAB")) {
							basepos.S((int) crossWidth - basepos.P());
						}
					}

					for (int b = 0; b < bodySec.M(); b++) {
						AZ.Z_2 row1 = bodySec.F(b);

						for (int c = 0; c < row1.A(); c++) {
							basepos = row1.B(c);

							// Crosstabs in rows of an MDC body subtract the container's P().
							// Crosstabs placed directly in the body subtract their own P(). Only
							// one level of MDC nesting is visited.
							if (basepos
									.R().equals(
											"CROSSTAB")) {
								// measured from the containing MDC
								basepos.S((int) crossWidth - contain.P());
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < mp.M(); i++) {
			AZ.Z_2 row = mp.F(i);

			for (int j = 0; j < row.A(); j++) {
				basepos = row.B(j);

				if (basepos.R().equals("CROSSTAB")) {
					basepos.S((int) crossWidth - basepos.P());
				} else if (basepos.R().equals("MDC")) {
					EZ.A_2 contain = (EZ.A_2) basepos;

					for (int a = 0; a < contain.C(); a++) {
						AZ.B_2 bodySec = contain.I(a);

						for (int b = 0; b < bodySec.X(); b++) {
							basepos = bodySec.A(b);

							if (basepos.R().equals("CROSSTAB")) {
								basepos.S((int) crossWidth - basepos.P());
							}
						}

						for (int b = 0; b < bodySec.M(); b++) {
							AZ.Z_2 row1 = bodySec.F(b);

							for (int c = 0; c < row1.A(); c++) {
								basepos = row1.B(c);

								if (basepos.R().equals(
										"CROSSTAB")) {
									// measured from the containing MDC
									basepos.S((int) crossWidth - contain.P());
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
	public static final boolean Z(
			AZ.F_2 reportlet) {
		boolean result = true;

		AZ.B_2 mp = reportlet.H().I(
				"MP");
		EZ.E_2 element = null;
		
		// Returns false for more than one top-level MP element, for any MP row with more than one
		// element, or for a crosstab one level inside an MDC. An MP with no elements or rows
		// returns true.
		if(mp.X() > 1) return false; // more than one element is not simple
		
		for (int i = 0; i < mp.X(); i++) {
			element = mp.A(i);

			if (element.R().equals("MDC")) {
				EZ.A_2 contain = (EZ.A_2) element;

				for (int a = 0; a < contain.C(); a++) {
					AZ.B_2 bodySec = contain.I(a);

					for (int b = 0; b < bodySec.X(); b++) {
						element = bodySec.A(b);

						if (element.R().equals("CROSSTAB")) {
							return false;
						}
					}

					for (int b = 0; b < bodySec.M(); b++) {
						AZ.Z_2 row1 = bodySec.F(b);

						for (int c = 0; c < row1.A(); c++) {
							element = row1.B(c);

							if (element.R().equals("CROSSTAB")) {
								return false;
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < mp.M(); i++) {
			AZ.Z_2 row = mp.F(i);
			
			if(row.A() > 1) return false; // a row with more than one element is not simple
			for (int j = 0; j < row.A(); j++) {
				element = row.B(j);

				if (element.R().equals("MDC")) {
					EZ.A_2 contain = (EZ.A_2) element;

					for (int a = 0; a < contain.C(); a++) {
						AZ.B_2 bodySec = contain.I(a);

						for (int b = 0; b < bodySec.X(); b++) {
							element = bodySec.A(b);

							if (element.R().equals("CROSSTAB")) {
								return false;
							}
						}

						for (int b = 0; b < bodySec.M(); b++) {
							AZ.Z_2 row1 = bodySec.F(b);

							for (int c = 0; c < row1.A(); c++) {
								element = row1.B(c);
								if (element
										.R().equals(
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
	public final int I() {
		// 0 after resetState until calcPages completes. For a URF viewer it is the count taken
		// from viewer.r.
		return pageCount;
	}
}
