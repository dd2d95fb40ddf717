package com.quadebex.service;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import com.quadebex.common.util.ReplaceUtil;
import com.quadebex.common.util.StrUtil;
import com.quadebex.viewer.report.preview.UbiViewer;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * The Class UbiService.
 */
public class UbiService implements Cloneable, Runnable {
    
    /** TCP/IP Buffer Size. */
    private final int bufferSize = 8192;
    
    /** File Separator. */
    private final String fileSeparator = "/";
    
    /** Backslash. */
    private final String backslash = "\\";
    
    /** Line Separator. */
    private final String lineSeparator = System.getProperty("line.separator");
    
    /** Tab. */
    private final String tab = "\t";

    /** time */
    private final long minutePeriod = 1000 * 60;
    private final long hourPeriod = 3600000;
    private final long dayPeriod = 86400000;
    private final long weekPeriod = dayPeriod * 7;
    private final long monthPeriod = dayPeriod * 30;
    private final long yearPeriod = dayPeriod * 365;
    
    /** Not Set. */
    private final int notSet = -1;
    
    /** Request Type : URF. */
    private final int typeUrf = 0;
    
    /** Request Type : PDF. */
    private final int typePdf = 2;
    
    /** Request Type : Image. (with %IMAGE) */
    private final int typeImage = 3;
    
    /** Request Type : Export File Image. */
    private final int typeExportImage = 10;
    
    /** Request Type : Export File Pdf. */
    private final int typeExportPdf = 11;
    
    /** Request Type : Export File Excel. */
    private final int typeExportExcel = 12;
    
    /** Request Type : Export File EXCEL2. */
    private final int typeExportExcel2 = 13;
    
    /** Request Type : Export File Rtf. */
    private final int typeExportRtf = 14;
    
    /** Request Type : Export File Hwp. */
    private final int typeExportHwp = 15;
    
    /** Request Type : Export File Pptx. */
    private final int typeExportPptx = 16;
    
    /** Request Type : Export File Hml. */
    private final int typeExportHml = 17;
    /** Request Type : Export File Docx. */
    private final int typeExportDocx = 18;
    
    /** Request Type : Export File Xls. */
    private final int typeExportXls = 19;
    
    /** Request Type : Page. */
    private final int typePage = 91;

    /** Request Type : Page Count. */
    private final int typeTotalPage = 99;
    
    /** Request Type : Export Job. */
    private final int typeExportJob = 93;

    /** Request Type : Download of an export result. */
    private final int typeExportResult = 94;

    /** Request Type : Export URF. */
    private final int typeExportUrf  = 1;
    
    
    /** Request Parameter : Request Type. */
    private final String reqTypeParam = "REQTYPE";

    /** Request Parameter : Key. */
    private final String keyParam = "KEY";
    
    /** Request Parameter : Report Location. */
    private final String jrfFileParam = "JRFFILE";
    
    /** Request Parameter : Resource ID. */
    private final String resIdParam = "RESID";
    
    /** Request Parameter : Parameters. */
    private final String argParam = "ARG";
    
    /** Request Parameter : Is Multi Report File. */
    private final String isMultiReportParam = "ISMULTIREPORT";
    
    /** Request Parameter : Multi Report Count. */
    private final String multiCountParam = "MULTICOUNT";
    
    /** Request Parameter : Export Sequence. */
    private final String exportSeqParam = "EXPORTSEQ";
    
    /** Request Parameter : Image ID. */
    private final String imageIdParam = "IMAGEID";

    /** Request Parameter : Service ID. */
    private final String serviceIdParam = "SERVICEID";
    
    /** Request Parameter : URF Type. */
    private final String urfTypeParam = "URFTYPE";
    
    /** Request Parameter : Report Title. */
    private final String reportTitleParam = "REPORTTITLE";
    
    /** Request Parameter : Sheet Name. */
    private final String sheetNameParam = "SHEETNAME";
    
    /** Request Parameter : Session. */
    private final String sessionParam = "SESSION";
    
    /**  Request Paramter : Is Export Chart Image. */
    private final String isExportChartImageParam = "ISEXPORTCHARTIMAGE";

    /**  Request Paramter : adjust excel page. */
    private final String excelAdjustPageParam = "EXCELADJUSTPAGE";	
    private final String excelExportLineItemParam = "EXCELEXPORTLINEITEM";
    private final String excelPrintPaperSizeParam = "EXCELPRINTPAPERSIZE";
    private final String excelPrintFitWidthParam = "EXCELPRINTFITWIDTH";
    private final String excelPrintFitHeightParam = "EXCELPRINTFITHEIGHT";
    private final String excelSheetPerReportParam = "EXCELSHEETPERREPORT";
    private final String excelSheetPerMasterPageParam = "EXCELSHEETPERMASTERPAGE";
    private final String excelSheetPerPageParam = "EXCELSHEETPERPAGE";
    private final String excelSkipMasterItemParam = "EXCELSKIPMASTERITEM";
    private final String excelSheetPerPageCountParam = "EXCELSHEETPERPAGECOUNT";
    
    private final String hmlTableProtectParam = "HMLTABLEPROTECT";
    private final String hmlTextWrapParam = "HMLTEXTWRAP";
    
    /**  Request Paramter : StreamData. */
    private final String streamDataParam = "STREAMDATA";
    
    /**  Request Paramter : client type. */
    private final String clientTypeParam = "CLIENTTYPE";	
    
    /**  Request Paramter : runtimeData. */
    private final String runtimeDataParam = "RUNTIMEDATA";
    
    /**  Request Paramter : datasets info. */
    private final String datasetInfosParam = "DATASETINFOS";
    
    /**  Request Paramter : page num. */
    private final String pageNumParam = "PAGENUM";
    
    /**  Request Paramter : is streaming. */
    private final String isStreamingParam = "ISSTREAMING";
    
    /** Request Paramter : Is Voiceye. */
    private final String isVoiceyeParam = "ISVOICEYE";
    
    /** Request Parameter : Font Element */
    private final String fontElementParam = "FONTELEMENT";
    
    /** Request Parameter : Svg mode */
    private final String isSvgParam = "ISSVG";

    /** Request Parameter : Request SubType (for export) */
    private final String reqSubTypeParam = "REQSUBTYPE";
    
    /** Request Parameter : Image type (for export image) */
    private final String reqImageTypeParam = "REQIMAGETYPE";

    /** Request Parameter : Image Scale  (for export image) */
    private final String imageScaleParam = "IMAGESCALE";
    
    /** Request Parameter : exportFileName (for download) */
    private final String exportFileNameParam = "EXPORTFILENAME";

    /** Request Parameter : Export Image TIFF Type. */
    private final String tiffTypeParam = "TIFFTYPE";
    
    /** Request Parameter : Export Image TIFF Per Page. */
    private final String tiffPerPageParam = "TIFFPERPAGE";
    
    /** RedBC : Master File Name */
    private final String masterFileNameParam = "MASTERFILENAME";
    
    /** RedBC : Is Redbc */
    private final String isRedbcParam = "ISREDBC";
    
    /** RedBC : Password */
    private final String passwordParam = "PASSWORD";
    
    /** RedBC : DRM Doc Number */
    private final String drmDocNumberParam = "DRMDOCNUMBER";
    
    /** RedBC : DRM Doc Name */
    private final String drmDocNameParam = "DRMDOCNAME";	
    
    /** RedBC : DRM Page Names */
    private final String drmPageNamesParam = "DRMPAGENAMES";
    
    /** Request Parameter : Client IP Address */
    private final String clientAddrParam = "CLIENTADDR";

    /** Request Parameter : Client User Agent */
    private final String clientAgentParam = "CLIENTAGENT";

    /** Request Parameter : UserHeader */
    private final String userHeaderParam = "USERHEADER";

    /** Request Parameter : Is Message Encrypt. */
    private final String isEncryptParam = "ISENCRYPT";

    /** Request Parameter : Is Message Base 64. */
    private final String isEncrypt64Param = "ISENCRYPT64";
    
    /** Request Parameter : Is EForm Report. */
    private final String isEFormParam = "ISEFORM";

    /** Request Parameter : Log Id. */
    private final String logIdParam = "LOGID";
    
    /** XML Tag : Log Informaion. */
    private final String logInfoTag = "LogInfo";
    
    /** XML Tag : Task Information. */
    private final String taskInfoTag = "TaskInfo";
    
    /** XML Tag : Resources. */
    private final String resourcesTag = "Resources";
    
    /** XML Tag : S3 Information. */
    private final String s3InfoTag = "S3Info";
    
    /** XML Tag : BCQRE. */
    private final String redbcTag = "Redbc";
    
    /** XML File. */
    private final String configFileName = "ubiservice.xml";
    
    /** Main Config. */
    private Document document = null;
    
    /** Server Socket. */
    private ServerSocket serverSocket = null;
    
    /** Client Socket. */
    private Socket clientSocket = null;
    
    /** Server Thread. */
    private Thread serverThread = null;
    
    /** Connection time out. */
    private long connectionTime = 1800000;
    
    /** Root path. */
    private String baseDir = null;

    private long configLastModified = 0;
    
    /** taskPeriod */
    private int taskPeriod = 0;
    
    /** taskPeriodType */
    private String taskPeriodType = "DAY";
    
    private long taskPeriodMillis = 0;
    
    private String runtimeReportSrc = "1";
    
    private boolean useS3 = false;
    private String bucketName = "";
    private Class s3ClientClass = null;
    private Object s3Client = null;
    
    private ServiceLogger logger = null;

    public static long servletURL1;

    static {
        System.setProperty("java.awt.headless", "true");
        servletURL1 = 0L;
    }

    /**
     * The main.
     * 
     * @param args
     *            the argument
     */
    public static final void main(String[] args) {
        UbiService ubiService = null;
        if (args.length != 0) {
            ubiService = new UbiService(args[0]);
            try {
                ubiService.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("------------------------------------------------------------------");
            System.out.println(" # Execution location information is required.");
            System.out.println(" Ex) java com.quadebex.service.UbiService /user/quadebex/service/");
            System.out.println("------------------------------------------------------------------");
            System.exit(-1);
        }
    }

    /**
     * Instantiates a new ubi service.
     * 
     * @param location
     *            the Execution location information
     */
    public UbiService(String location)  {
        this.baseDir = this.normalizePath(location);
        this.reloadConfig();

        // init logger
        String logPath = "";
        String backupStyle = "file";
        String backupPattern = "10MB";
        int backupSize = 10;
        
        Element root = this.document.getRootElement();
        if (!root.getChildren().isEmpty()) {
            Element logElement = root.getChild(this.logInfoTag);
            if (logElement != null) {
                logPath = StrUtil.nullToEmpty(logElement.getAttributeValue("logPath")).trim();
                if (logPath == null || logPath.equals("null") || logPath.equals("")) {
                    logPath = location + "/" + "logs/";
                } else {
                    logPath = logPath.trim();
                    if (!logPath.substring(logPath.length()-1).equals("/")) { // last '/'
                        logPath += "/";
                    }
                }
                
                backupStyle = logElement.getAttributeValue("backupStyle");
                if (backupStyle == null || backupStyle.equals("null") || backupStyle.equals("")) {
                    backupStyle = "file";
                }
                backupPattern = logElement.getAttributeValue("backupPattern");
                if (backupPattern == null || backupPattern.equals("null") || backupPattern.equals("")) {
                    backupPattern = "10MB";
                }
                
                backupSize = Integer.parseInt(StrUtil.nvl(logElement.getAttributeValue("backupSize"), "10"));
            }
        }

        this.logger = new ServiceLogger(this);
        try {
            this.logger.init(logPath, backupStyle, backupPattern, backupSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Start service.
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public synchronized final void start() throws IOException {
        StringBuffer systemLogs = new StringBuffer();

        if (this.serverThread == null) {
            Element root = this.document.getRootElement();
            this.serverSocket = new ServerSocket(Integer.parseInt(root.getAttributeValue("port").trim()));

            try {
                this.connectionTime = Long.parseLong(root.getAttributeValue("connectionTime").trim());
            } catch (Exception e) {
            }

            this.serverThread = new Thread(this);
            this.serverThread.start();

            systemLogs.append(this.logger.format("UBISERVICE")).append("[UBISERVICE BOOT]");
            this.logger.info(systemLogs);
            systemLogs.setLength(0);

            Element timer = root.getChild(this.taskInfoTag);
            if (timer != null) {
                try {
                    this.taskPeriod = Integer.parseInt(timer.getAttributeValue("taskPeriod"));
                } catch (Exception e) {
                }

                try {
                    this.taskPeriodType = StrUtil.nvl(timer.getAttributeValue("taskPeriodType"), "DAY");
                } catch (Exception e) {
                } finally {
                    if (this.taskPeriodType.equals("MINUTE")) {
                        this.taskPeriodMillis = this.minutePeriod * this.taskPeriod;
                    } else if (this.taskPeriodType.equals("HOUR")) {
                        this.taskPeriodMillis = this.hourPeriod * this.taskPeriod;
                    } else if (this.taskPeriodType.equals("DAY")) {
                        this.taskPeriodMillis = this.dayPeriod * this.taskPeriod;
                    } else if (this.taskPeriodType.equals("WEEK")) {
                        this.taskPeriodMillis = this.weekPeriod * this.taskPeriod;
                    } else if (this.taskPeriodType.equals("MONTH")) {
                        this.taskPeriodMillis = this.monthPeriod * this.taskPeriod;
                    } else if (this.taskPeriodType.equals("YEAR")) {
                        this.taskPeriodMillis = this.yearPeriod * this.taskPeriod;
                    } else {
                        this.taskPeriodType = "DAY";
                        this.taskPeriodMillis = this.dayPeriod * this.taskPeriod;
                    }
                }
            }
            
            if (this.taskPeriodMillis > 0) {
                Timer t = new Timer();
                t.schedule(new ResultCleanTask(this, root, taskPeriod, this.taskPeriodType, this.logger), 0, this.taskPeriodMillis);
            }
           
            systemLogs.append(this.logger.format("UBISERVICE"))
                   .append("[SYSTEM ENVIRONMEN INFO]").append(this.lineSeparator);
            systemLogs.append(this.logger.format("UBISERVICE"))
                   .append("> java.home=" + System.getProperty("java.home")).append(this.lineSeparator);
            systemLogs.append(this.logger.format("UBISERVICE"))
                   .append("> java.version=" + System.getProperty("java.version")).append(this.lineSeparator);
            systemLogs.append(this.logger.format("UBISERVICE"))
                   .append("> java.vm.version=" + System.getProperty("java.vm.version")).append(this.lineSeparator);
            systemLogs.append(this.logger.format("UBISERVICE"))
                   .append("> java.runtime.version=" + System.getProperty("java.runtime.version")).append(this.lineSeparator);
            systemLogs.append(this.logger.format("UBISERVICE"))
                   .append("> sun.java2d.fontpath=" + System.getProperty("sun.java2d.fontpath"));
            this.logger.info(systemLogs);
            systemLogs.setLength(0);
            
            // system font info
            systemLogs.append(this.logger.format("UBISERVICE")).append("[SYSTEM FONT INFO]").append(this.lineSeparator);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] fontNames = ge.getAvailableFontFamilyNames();
            Arrays.sort(fontNames);
            for (int i = 0; i < fontNames.length; i++) {
                systemLogs.append(this.logger.format("UBISERVICE")).append("> " + fontNames[i]);
                if (i < fontNames.length-1) systemLogs.append(this.lineSeparator); 
            }
            this.logger.info(systemLogs);
            systemLogs.setLength(0);
            
            // s3 info
            Element s3Info = root.getChild(this.s3InfoTag);
            if (s3Info != null) {
                String useS3Param = s3Info.getAttributeValue("useS3").trim();
                if (useS3Param == null || useS3Param.equals("null") || useS3Param.equals("")) {
                    useS3Param = "false";
                }
                this.useS3 = new Boolean(useS3Param);
                if (this.useS3) {
                    try {
                        this.bucketName = s3Info.getAttributeValue("bucketName").trim();
                    } catch (Exception e) {
                        this.bucketName = "";
                    }
                    
                    String accessKey = "";
                    String secretKey = "";
                    try {
                        accessKey = StrUtil.nvl(s3Info.getAttributeValue("accessKey").trim(),"").trim();
                    } catch (Exception e) {
                    }
                    try {
                        secretKey = StrUtil.nvl(s3Info.getAttributeValue("secretKey").trim(),"").trim();
                    } catch (Exception e) {
                    }

                    if (accessKey != null && !accessKey.equals("") && secretKey != null && !secretKey.equals("")) {
                        systemLogs.append(this.logger.format("UBISERVICE")).append("[AWS S3 CONNECT START]").append(this.lineSeparator);
                        systemLogs.append(this.logger.format("UBISERVICE")).append("> ACCESSKEY [" + accessKey + "]").append(this.lineSeparator);
                        try {
                            this.s3ClientClass = Class.forName("com.quadebex.common.aws.S3ClientUtil");
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[0] = java.lang.String.class;
                            parameterTypes[1] = java.lang.String.class;
                            Object[] initargs = new Object[2];
                            initargs[0] = accessKey;
                            initargs[1] = secretKey;
                            Constructor declaredConstructor = this.s3ClientClass.getConstructor(parameterTypes);
                            this.s3Client = declaredConstructor.newInstance(initargs);
                            
                            if (this.s3Client != null) {
                                systemLogs.append(this.logger.format("UBISERVICE")).append("> CONNECTION SUCCESS.").append(this.lineSeparator);
                                Method method = this.s3ClientClass.getMethod("doesBucketExist", java.lang.String.class);
                                if (method != null) {
                                    Object[] obj = new Object[1];
                                    obj[0] = this.bucketName;
                                    Object result = method.invoke(this.s3Client, obj);
                                    if (result != null) {
                                        boolean exists = new Boolean(result.toString());
                                        if (!exists) {
                                            systemLogs.append(this.logger.format("UBISERVICE")).append("> BUCKET [" + this.bucketName + "] IS NOT EXISTS.").append(this.lineSeparator);
                                            this.useS3 = false;
                                        }
                                    }
                                }
                            } else {
                                this.useS3 = false;
                                systemLogs.append(this.logger.format("UBISERVICE")).append("> CONNECTION FAIL.").append(this.lineSeparator);
                            }
                        } catch (Exception e) {
                            this.useS3 = false;
                            systemLogs.append(this.logger.format("UBISERVICE")).append("> CONNECTION EXCEPTION : " + e.getMessage()).append(this.lineSeparator);
                        }
                    } else {
                        this.useS3 = false;
                    }
                    systemLogs.append(this.logger.format("UBISERVICE")).append("[AWS S3 CONNECT END]");
                    this.logger.info(systemLogs);
                    systemLogs.setLength(0);
                }
            }

            // redbc info
            Element redbcInfo = root.getChild(this.redbcTag);
            if (redbcInfo != null) {
                String configXml = "";

                try {
                    configXml = redbcInfo.getAttributeValue("configXml");
                    if (configXml != null) {
                        systemLogs.append(this.logger.format("UBISERVICE")).append("[BCQRE LOADPROFILE START]").append(this.lineSeparator);
                        configXml = configXml.trim();
                        
                        Class cls = Class.forName("com.bcqre.lib.EzIssuerJava");
                        Object instance = cls.newInstance();
                        Method method = cls.getMethod("LoadProfile1", java.lang.String.class);
                        Object[] obj = new Object[1];
                        obj[0] = configXml;
                        method.invoke(instance, obj);

                        systemLogs.append(this.logger.format("UBISERVICE")).append("> LOADPROFILE SUCCESS.").append(this.lineSeparator);
                    } else {
                        systemLogs.append(this.logger.format("UBISERVICE")).append("> CONFIG IS NULL.").append(this.lineSeparator);
                    }
                } catch (Exception e) {
                    systemLogs.append(this.logger.format("UBISERVICE")).append("> LOADPROFILE EXCEPTION : " + e.getMessage()).append(this.lineSeparator);
                }
                
                systemLogs.append(this.logger.format("UBISERVICE")).append("[BCQRE LOADPROFILE END]");
                this.logger.info(systemLogs);
                systemLogs.setLength(0);
            }
        }
    }

    /**
     * Accepts client connections on the server instance, or serves the client
     * connection on a cloned instance.
     */
    public final void run() {
        if (this.serverSocket != null) {
            while (true) {
                try {
                    Socket socket = this.serverSocket.accept();
                    UbiService connection = (UbiService) this.clone();
                    connection.serverSocket = null;
                    connection.clientSocket = socket;
                    connection.serverThread = new Thread(connection);
                    connection.serverThread.start();
                } catch (Exception e) {
                    if (this.serverSocket.isClosed()) break;
                }
            }
        } else {
            this.handleClient(this.clientSocket);
        }
    }

    /**
     * Handles a client connection.
     * 
     * @param socket
     *            the socket
     */
    public final void handleClient(Socket socket) {
        try {
            StringBuffer request = this.readRequest(socket);
            this.handleRequest(socket, request);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Reload config.
     */    
    private void reloadConfig() {
        File file = new File(this.baseDir + this.fileSeparator + this.configFileName);
        if (file.exists() && this.configLastModified < file.lastModified()) {
            try {
                Document document = this.parseDocument(this.baseDir + this.fileSeparator + this.configFileName);
                if (document == null) throw new IOException(this.configFileName + " cannot be read.");
                this.document = document;
                this.configLastModified = file.lastModified();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Parses the document.
     * 
     * @param xmlPath
     *            the xml path
     * @return the document
     */
    private Document parseDocument(String xmlPath) {
        Document document = null;
        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = saxBuilder.build(new File(xmlPath));
        } catch (Exception e) {
        }
        return document;
    }

    /**
     * Find resource.
     * 
     * @param resId
     *            the resource id
     * @return the element
     */
    private Element findResource(String resId) {

        List list = document.getRootElement().getChild(this.resourcesTag).getChildren();
        for (int i = 0; i < list.size(); i++) {
            Element element = (Element) list.get(i);

            if (resId.equals(element.getAttributeValue("id").trim())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Read request up to the request terminator.
     * 
     * @param socket
     *            the socket
     * @return the string buffer
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private StringBuffer readRequest(Socket socket) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        char[] cbuff = null;
        int size = 0;
        while ((size = in.read(cbuff = new char[this.bufferSize], 0, this.bufferSize)) != -1) {
            sb.append(cbuff, 0, size);
            if (sb.toString().lastIndexOf(I.Protocol.REQUEST_END) == (sb.toString().length() - I.Protocol.REQUEST_END.length())) {
                break;
            }
        }
        return sb;
    }

    /**
     * Do request.
     * 
     * @param socket
     *            the socket
     * @param request
     *            the request
     */
    private void handleRequest(Socket socket, StringBuffer request) {
        this.reloadConfig();
        StringBuffer logs = new StringBuffer();
        StringBuffer requestLogs = new StringBuffer();
        
        // logger log format
        String logId = "";
        
        try {

            String sRequest = request.toString();
            
            // Parsing Parameters
            Hashtable params = this.parseParams(sRequest.substring(0, sRequest.indexOf(I.Protocol.REQUEST_END)));

            int reqType = this.notSet;
            String reqTypeString = this.getParam(params, this.reqTypeParam);
            if (!StrUtil.isBlank(reqTypeString)) {
                reqType = new Integer(reqTypeString).intValue();
            }

            String resId = this.getParam(params, this.resIdParam);
            String key = this.getParam(params, this.keyParam);
            String jrfFile = this.getParam(params, this.jrfFileParam);
            String arg = this.getParam(params, this.argParam);
            String imageId = this.getParam(params, this.imageIdParam);
            String serviceIdValue = this.getParam(params, this.serviceIdParam);
            String urfType = this.getParamOrDefault(params, this.urfTypeParam, "normal");
            String reportTitle = this.getParam(params, this.reportTitleParam);
            String sheetName = this.getParam(params, this.sheetNameParam);
            String isMultiReportString = this.getParamOrDefault(params, this.isMultiReportParam, "false");            
            String multiCountString = this.getParamOrDefault(params, this.multiCountParam, "1");
            String exportSeq = this.getParam(params, this.exportSeqParam);
            logId = this.getParamOrDefault(params, this.logIdParam, ""); // logger log format

            String session = this.getParam(params, this.sessionParam);
            String userHeader = this.getParam(params, this.userHeaderParam);
            String streamData = this.getParam(params, this.streamDataParam);
            
            String encryptString = this.getParam(params, this.isEncryptParam);
            boolean isEncrypt = false;
            if (!encryptString.equals("")) isEncrypt = new Boolean(encryptString).booleanValue();
            String encrypt64String = this.getParam(params, this.isEncrypt64Param);
            boolean isEncrypt64 = false;
            if (!encrypt64String.equals("")) isEncrypt64 = new Boolean(encrypt64String).booleanValue();
            if (isEncrypt64) isEncrypt = false;

            if (isEncrypt64) {
                arg = StrUtil.decodeBase64(arg);
                streamData = StrUtil.decodeBase64(streamData);
            } else if (isEncrypt) {
                arg = StrUtil.decodePercent(arg);
                streamData = StrUtil.decodePercent(streamData);
            } 
            
            boolean isMultiReport = false;
            int multiCount = 1;
            if (!isMultiReportString.equals("")) isMultiReport = new Boolean(isMultiReportString).booleanValue();
            if (!multiCountString.equals("")) multiCount = new Integer(multiCountString).intValue();
            
            boolean isExportChartImage = true;
            String isExportChartImageString = this.getParamOrDefault(params, this.isExportChartImageParam, "true");
            if (!isExportChartImageString.equals("")) isExportChartImage = new Boolean(isExportChartImageString).booleanValue();	
            
            boolean excelAdjustPage = false;
            String excelAdjustPageString = this.getParamOrDefault(params, this.excelAdjustPageParam, "false");
            if (!excelAdjustPageString.equals("")) excelAdjustPage = new Boolean(excelAdjustPageString).booleanValue();

            boolean excelExportLineItem = false;
            String excelExportLineItemString = this.getParamOrDefault(params, this.excelExportLineItemParam, "false");
            if (!excelExportLineItemString.equals("")) excelExportLineItem = new Boolean(excelExportLineItemString).booleanValue();

            boolean isRedbc = false;
            String isRedbcString = this.getParamOrDefault(params, this.isRedbcParam, "false");
            if (!isRedbcString.equals("")) isRedbc = new Boolean(isRedbcString).booleanValue();
            
            // EXCEL Layout
            String excelPrintPaperSize = this.getParamOrDefault(params, this.excelPrintPaperSizeParam, "");	
            
            int excelPrintFitWidth = 0;
            String excelPrintFitWidthString = this.getParamOrDefault(params, this.excelPrintFitWidthParam, "0");
            if (!excelPrintFitWidthString.equals("")) excelPrintFitWidth = Integer.parseInt(excelPrintFitWidthString);
            
            int excelPrintFitHeight = 0;
            String excelPrintFitHeightString = this.getParamOrDefault(params, this.excelPrintFitHeightParam, "0");
            if (!excelPrintFitHeightString.equals("")) excelPrintFitHeight = Integer.parseInt(excelPrintFitHeightString);
            
            // Sheet 지정
            boolean excelSheetPerReport = false;
            String excelSheetPerReportString = this.getParamOrDefault(params, this.excelSheetPerReportParam, "false");
            if (!excelSheetPerReportString.equals("")) excelSheetPerReport = new Boolean(excelSheetPerReportString).booleanValue();
            
            boolean excelSheetPerMasterPage = false;
            String excelSheetPerMasterPageString = this.getParamOrDefault(params, this.excelSheetPerMasterPageParam, "false");
            if (!excelSheetPerMasterPageString.equals("")) excelSheetPerMasterPage = new Boolean(excelSheetPerMasterPageString).booleanValue();		

            boolean excelSheetPerPage = false;
            String excelSheetPerPageString = this.getParamOrDefault(params, this.excelSheetPerPageParam, "false");
            if (!excelSheetPerPageString.equals("")) excelSheetPerPage = new Boolean(excelSheetPerPageString).booleanValue();
            
            boolean skipMasterItem = false;
            String skipMasterItemString = this.getParamOrDefault(params, this.excelSkipMasterItemParam, "false");
            if (!skipMasterItemString.equals("")) skipMasterItem = new Boolean(skipMasterItemString).booleanValue();
            
            int excelSheetPerPageCount = 100;
            String excelSheetPerPageCountString = this.getParamOrDefault(params, this.excelSheetPerPageCountParam, "100");
            if (!excelSheetPerPageCountString.equals("")) {
                excelSheetPerPageCount = Integer.parseInt(excelSheetPerPageCountString);
                if (excelSheetPerPageCount <= 0) excelSheetPerPageCount = 100;
            }
            
            // HML Table Protection
            boolean hmlTableProtect = false;
            String hmlTableProtectString = this.getParamOrDefault(params, this.hmlTableProtectParam, "false");
            if (!hmlTableProtectString.equals("")) hmlTableProtect = new Boolean(hmlTableProtectString).booleanValue();
            
            // HML Text Wrap
            String hmlTextWrap = this.getParamOrDefault(params, this.hmlTextWrapParam, "InFrontOfText");
            
            // Voiceye
            boolean isVoiceye = false;
            String isVoiceyeString = this.getParamOrDefault(params, this.isVoiceyeParam, "false");
            if (!isVoiceyeString.equals("")) isVoiceye = new Boolean(isVoiceyeString).booleanValue();
            
            // For Voiceye or Narration of Report
            String fontElement = this.getParam(params, this.fontElementParam);
            // client flag
            String clientType = this.getParam(params, this.clientTypeParam);
            
            String runtimeData = this.getParam(params, this.runtimeDataParam);
            if (!"".equals(runtimeData) && runtimeData.indexOf("\u001F\u0003") != -1) {
                runtimeData = runtimeData.replaceAll("\u001F\u0003", "\u001F");
            }
            if ("nexacro".equalsIgnoreCase(clientType) && !"".equals(streamData) && streamData.indexOf("\u001F\u0003") != -1) {
                streamData = streamData.replaceAll("\u001F\u0003", "\u001F");
            }
            String datasetInfos = this.getParam(params, this.datasetInfosParam);
            int pageNum = this.getIntParam(params, this.pageNumParam, "-1");
            boolean isStreaming = true;
            String isStreamingString = this.getParamOrDefault(params, this.isStreamingParam, "true");
            if (!isStreamingString.equals("")) isStreaming = new Boolean(isStreamingString).booleanValue();
            
            boolean isSvg = false;
            String isSvgString = this.getParamOrDefault(params, this.isSvgParam, "false");
            if (!"".equals(isSvgString)) isSvg = new Boolean(isSvgString).booleanValue();
            // for export
            String reqSubType = this.getParam(params, this.reqSubTypeParam);
            String reqImageType = this.getParam(params, this.reqImageTypeParam);
            String imageScale = this.getParam(params, this.imageScaleParam);
            String exportFileName = this.getParam(params, this.exportFileNameParam);
            boolean tiffPerPage = false;
            String tiffPerPageString = this.getParamOrDefault(params, this.tiffPerPageParam, "false");
            if (!"".equals(tiffPerPageString)) tiffPerPage = new Boolean(tiffPerPageString).booleanValue();
            String tiffType = this.getParam(params, this.tiffTypeParam);

            String masterFileName = this.getParam(params, this.masterFileNameParam);
            String password = this.getParam(params, this.passwordParam);
            String drmDocNumber = this.getParam(params, this.drmDocNumberParam);
            String drmDocName = this.getParam(params, this.drmDocNameParam);	
            String drmPageNames = this.getParam(params, this.drmPageNamesParam);
            // EForm
            boolean isEForm = false;
            String isEFormString = this.getParamOrDefault(params, this.isEFormParam, "false");
            if (!"".equals(isEFormString)) isEForm = new Boolean(isEFormString).booleanValue();
                    
            // Argument Validation
            if (resId.equals("")) {
                this.writeError(socket, "ER0001#Invalid Parameter\n[resid] is empty!");
                return;
            }

            if (jrfFile.equals("")) {
                this.writeError(socket, "ER0001#Invalid Parameter\n[jrffile] is empty!");
                return;
            }

            if (!sheetName.equals("") && reqType != this.typeExportExcel && reqType == this.typeExportExcel2) {
            }

            // ubiservice.xml resource 정보와 비교
            Element element = this.findResource(resId);
            if (element == null) {
                this.writeError(socket, "ER0001#Invalid Parameter\nresId[" + resId + "] does not exist!");
                return;
            }

            // jrfDir
            boolean logUse = false;
            boolean debugUse = false;
            boolean detailUse = false;
            String jrfDir = null;
            String masterFileDir = null;
            try {
                // for Debug
                try {
                    logUse = element.getAttributeValue("useLog").equalsIgnoreCase("true");
                } catch (Exception e) {
                }

                try {
                    debugUse = element.getAttributeValue("useDebug").equalsIgnoreCase("true");
                } catch (Exception e) {
                }
                
                try {
                    detailUse = element.getAttributeValue("useDetail").equalsIgnoreCase("true");
                } catch (Exception e) {
                }
                
                jrfDir = this.normalizePath(StrUtil.nvl(element.getAttributeValue("jrfDir"), this.baseDir + this.fileSeparator + "jrf"));
            } catch (Exception e) {
                jrfDir = this.normalizePath(this.baseDir + this.fileSeparator + "jrf");
            }
            
            if (jrfDir == null) {
                // resource 와 비교
                boolean ebfExist = false;
                Element reportEle = this.findResource(resId);
                if (reportEle != null) ebfExist = true;
                if (!ebfExist) {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[INIT JOB]")
                            .append(" > ERROR : ER0001#Invalid Parameter( resId[" + resId + "] does not exist!)");
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }

                    this.writeError(socket, "ER0001#Invalid Parameter\nresId[" + resId + "] does not exist!");
                    return;
                }
            }
            
            try {
                masterFileDir = this.normalizePath(StrUtil.nvl(element.getAttributeValue("masterFileDir"), this.baseDir + this.fileSeparator + "jrf"));
            } catch (Exception e) {
                masterFileDir = this.normalizePath(this.baseDir + this.fileSeparator + "jrf");
            }
            
            // resultDir
            String resultDir = null;
            try {
                resultDir = this.normalizePath(StrUtil.nvl(element.getAttributeValue("resultDir"), this.baseDir + this.fileSeparator + "results"));
            } catch (Exception e) {
                resultDir = this.normalizePath(this.baseDir + this.fileSeparator + "results");
            }
            
            // Log Part
            String typeName = null;

            if (logUse) {
                if (reqType == this.typeUrf) {
                    typeName = "URF";
                } else if (reqType == this.typePdf) {
                    typeName = "PDF";
                } else if (reqType == this.typeImage) {
                    typeName = "IMAGE";
                } else if (reqType == this.typeExportImage) {
                    typeName = "EXPORT_IMAGE";
                } else if (reqType == this.typeExportPdf) {
                    typeName = "EXPORT_PDF";
                } else if (reqType == this.typeExportExcel) {
                    typeName = "EXPORT_EXCEL";
                } else if (reqType == this.typeExportExcel2) {
                    typeName = "EXPORT_EXCEL2";
                } else if (reqType == this.typeExportRtf) {
                    typeName = "EXPORT_RTF";
                } else if (reqType == this.typeExportHwp) {
                    typeName = "EXPORT_HWP";
                } else if (reqType == this.typeExportHml) {
                    typeName = "EXPORT_HML";
                } else if (reqType == this.typeExportPptx) {
                    typeName = "EXPORT_PPTX";
                } else if (reqType == this.typeExportDocx) {
                    typeName = "EXPORT_DOCX";
                } else if (reqType == this.typePage) {
                    typeName = "PAGE";
                } else if (reqType == this.typeExportJob) {
                    typeName = "EXPORT_JOB";
                } else if (reqType == this.typeExportResult) {
                    typeName = "EXPORT_RESULT";
                } else if (reqType == this.typeTotalPage) {
                    typeName = "TOTALPAGE";
                } else if (reqType == this.typeExportUrf) {
                    typeName = "EXPORT_URF";
                } else {
                    typeName = "UNKNOWN";
                }

                requestLogs.append("********************************************************************************").append(this.lineSeparator);
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > TYPE : " + typeName).append(this.lineSeparator);

                if (reqType == this.typeUrf) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > JRF : " + jrfFile).append(this.lineSeparator);
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > ARG : " + arg).append(this.lineSeparator);
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > KEY : " + key).append(this.lineSeparator);
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > RESID : " + resId).append(this.lineSeparator);
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > EXPORTSEQ : " + exportSeq).append(this.lineSeparator);
                    if (debugUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > MULTIREPORT : " + isMultiReport).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > MULTICOUNT : " + multiCount).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > ISSTREAMING : " + isStreaming).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > MASTERFILE : " + masterFileName).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > TITLE : " + reportTitle).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > SHEET : " + sheetName).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > CLIENTTYPE : " + clientType).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > URFFILETYPE : " + urfType).append(this.lineSeparator);
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > PROTOCOLTYPE : " + this.runtimeReportSrc).append(this.lineSeparator);
                    }
                }
                if (debugUse && (reqType == this.typePdf || reqType == this.typeExportPdf || (reqType == this.typeExportJob && (new Integer(reqSubType)).intValue() == this.typeExportPdf))) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > ISVOICEYE : " + isVoiceye).append(this.lineSeparator);	
                }
                if (debugUse && reqType == this.typeUrf) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > SESSION DATA").append(this.lineSeparator);
                    requestLogs.append("[").append(this.lineSeparator);
                    if (session != null && session.length() > 0) requestLogs.append(session).append(this.lineSeparator);
                    requestLogs.append("]").append(this.lineSeparator);

                    if (detailUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > STREAM DATA").append(this.lineSeparator);
                        requestLogs.append("[").append(this.lineSeparator);
                        if (streamData != null && streamData.length() > 0) requestLogs.append(streamData).append(this.lineSeparator);
                        requestLogs.append("]").append(this.lineSeparator);
                        
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > RUNTIME DATA").append(this.lineSeparator);
                        requestLogs.append("[").append(this.lineSeparator);
                        if (runtimeData != null && runtimeData.length() > 0) requestLogs.append(runtimeData).append(this.lineSeparator);
                        requestLogs.append("]").append(this.lineSeparator);
                        
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][REQUEST INFO] > DATASET INFO").append(this.lineSeparator);
                        requestLogs.append("[").append(this.lineSeparator);
                        if (datasetInfos != null && datasetInfos.length() > 0) requestLogs.append(datasetInfos).append(this.lineSeparator);
                        requestLogs.append("]").append(this.lineSeparator);
                    }
                }
                            
                requestLogs.append("********************************************************************************");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }

            if (reqType == this.typeUrf) {
                this.sendUrf(socket, resId, element, serviceIdValue, urfType, key, resultDir, jrfDir, jrfFile, masterFileDir, masterFileName, arg,
                    isMultiReport, multiCount, isExportChartImage, excelAdjustPage,
                    isStreaming, exportSeq, session, userHeader, streamData,
                    logUse, clientType, runtimeData, datasetInfos, isVoiceye, isSvg, fontElement, isRedbc, isEForm, logs, logId, debugUse, detailUse);
                
            } else if (reqType == this.typeExportUrf) {

                this.sendPrintUrf(socket, resId, element, key, urfType, resultDir, jrfDir, jrfFile, isStreaming, exportSeq, logUse, logs, logId, debugUse, detailUse);

            } else if (reqType == this.typePdf) {

                this.sendPdf(socket, resId, element, key, urfType, resultDir, jrfDir, jrfFile, arg, isStreaming, 
                        exportSeq, session, logUse, isVoiceye, logs);

            } else if (reqType == this.typeImage) {

                this.sendImage(socket, resId, key, resultDir, jrfDir, jrfFile, imageId, arg, isStreaming, exportSeq, session, logUse, logs);

            } else if (reqType == this.typePage) {

                this.sendPage(socket, resId, key, urfType, resultDir, jrfFile, exportSeq, pageNum, isSvg, logUse, logs, logId, debugUse, detailUse);

            } else if (reqType == this.typeExportJob) {
                int subType = (new Integer(reqSubType)).intValue();
                int imageSc = 100;
                
                if (subType == this.typeExportImage) {
                    if (StrUtil.isBlank(reqImageType)) {
                        if (logUse) {
                            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[INIT JOB] > ERROR : ER0001#Invalid Parameter( [imagetype] is empty! )");
                            this.logger.info(requestLogs);
                            requestLogs.setLength(0);
                        }
                        this.writeError(socket, "ER0001#Invalid Parameter\n[imagetype] is empty!");
                        return;
                    }
                    if (!StrUtil.isBlank(imageScale)) {
                        try {
                            imageSc = (new Integer(imageScale)).intValue();
                        } catch (Exception e) {
                        }
                    }
                }
                this.sendExport(socket, resId, element, key, urfType, resultDir,
                        jrfDir, jrfFile, arg,
                        isStreaming, exportSeq, reportTitle, sheetName, 
                        session, streamData, logUse, clientType, runtimeData, datasetInfos, logs, subType, reqImageType, imageSc,
                        isExportChartImage, excelAdjustPage, excelExportLineItem, isVoiceye, isRedbc, password, drmDocNumber, drmDocName, drmPageNames,
                        excelPrintPaperSize, excelPrintFitWidth, excelPrintFitHeight,
                        excelSheetPerReport, excelSheetPerMasterPage, excelSheetPerPage, skipMasterItem, excelSheetPerPageCount, hmlTableProtect, hmlTextWrap, tiffType, tiffPerPage, logId, debugUse, detailUse);
            } else if (reqType == this.typeExportResult) {
                this.sendDownload(socket, resId, key, resultDir, jrfDir, jrfFile, exportFileName, exportSeq, logUse, logs, logId, debugUse, detailUse);
            } else if (reqType == this.typeTotalPage) {
                this.sendTotalPage(socket, resId, key, urfType, resultDir, jrfFile, exportSeq, pageNum, logUse, logs, logId, debugUse, detailUse);
            }
            if (logs.length() > 0) this.logger.info(logs);
        } catch (Exception e) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[INIT JOB] > EXCEPTION : " + e.getMessage());
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
            e.printStackTrace();
        }
    }

    private void appendLine(StringBuffer buff, String line) {
        if (!StrUtil.isBlank(line)) buff.append(line + this.lineSeparator);
    }

    private String getParam(Hashtable params, String name) {
        return this.getParamOrDefault(params, name, "");
    }
    
    private String getParamOrDefault(Hashtable params, String name, String defaultString) {
        String value = (String) params.get(name);
        if (value == null) return defaultString;
        return value;
    }
    
    private int getIntParam(Hashtable params, String name, String defaultString) {
        String value = (String) params.get(name);
        if (value == null || "".equals(value)) {
            try {
                return new Integer(defaultString);
            } catch (Exception ex) {
                return 0;
            }
        }
        try {
            return new Integer(value);
        } catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Parse Parameters.
     * 
     * @param params
     *            the params
     * @return the hashtable
     */
    private Hashtable parseParams(String params) {

        Hashtable table = new Hashtable();

        int keyStartIndex = 0;
        String key = "";
        int valueStartIndex = 0;
        String value = "";
        int keyEndIndex = 0;
        String text = "";
        int beginIndex = 0;
        boolean isFirst = false;

        // key markers: prefix before and suffix after each key, both of the same length
        String sPrefix = "\u001b[\u001d";
        int prefixLength = sPrefix.length();

        while ((keyStartIndex = params.indexOf(sPrefix, beginIndex)) >= 0) {
            keyEndIndex = params.indexOf("\u001b]\u001d", keyStartIndex);

            if (isFirst) {
                value = params.substring(valueStartIndex, keyStartIndex);
                table.put(key, value);
            }

            if (keyEndIndex < 0) {
                key = "";
                value = "";
                break;
            } else {
                key = params.substring(keyStartIndex + prefixLength, keyEndIndex);
                value = "";
                isFirst = true;
            }

            valueStartIndex = keyEndIndex + prefixLength;
            beginIndex = keyEndIndex + prefixLength;
        }

        if (valueStartIndex > 0 && valueStartIndex < params.length() && !key.equals("")) {
            value = params.substring(valueStartIndex, params.length());
            table.put(key, value);
        }
        
        return table;
    }

    /**
     * Sends an error message.
     * 
     * @param socket
     *            the socket
     * @param message
     *            the message
     */
    private void writeError(Socket socket, String message) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            out.write(message);
            out.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
        }
    }

    private void writeResponse(Socket socket, String message) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            out.write(message);
            out.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
        }
    }

    private void sendTotalPage(Socket socket, String resId, String key, String urfType, String resultDir,
        String jrfFile, String exportSeq, int pageNum, boolean logUse, StringBuffer logs, String logId, boolean debugUse, boolean detailUse) {
        
        StringBuffer requestLogs = new StringBuffer();
        
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][TOTALPAGE JOB] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
            
        String jrfName = "";
        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }

        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        BufferedWriter out = null;
        BufferedOutputStream outStream = null;

        String infoFilePath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xmlinfo";
        RandomAccessFile in = null;

        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, infoFilePath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }
        
        if (logUse && debugUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][TOTALPAGE JOB] > INFO FILE : " + infoFilePath);
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }

        // Send Stream
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][TOTALPAGE JOB][RESPONSE] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
        try {
            in = new RandomAccessFile(infoFilePath, "r");
            if (urfType.equals("gzip")) outStream = new BufferedOutputStream(socket.getOutputStream());
            else out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        
            long offset = 0;
            boolean sendFlag = true;
            while (true) {
                in.seek(offset);
                int completeCnt = in.readInt();
                int totalPage = in.readInt();
                int lastPage = in.readInt();

                if (urfType.equals("gzip")) {
                    if (sendFlag) {
                        outStream.write(new byte[1]);
                        outStream.flush();
                        sendFlag = false;
                    }
                    outStream.write(("^" + completeCnt + "#" + totalPage + "#" + lastPage).getBytes());
                    outStream.flush();
                } else {
                    if (sendFlag) {
                        out.write(new char[1]);
                        out.flush();
                        sendFlag = false;
                    }
                    out.write("^" + completeCnt + "#" + totalPage + "#" + lastPage);
                    out.flush();
                }
                
                if (totalPage == 0) {
                    if (logUse && debugUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][TOTALPAGE JOB][RESPONSE] > TOTAL PAGE : " + completeCnt);
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }
                    break;
                }
                Thread.currentThread().sleep(100);
            }
        } catch (FileNotFoundException ffe) {
            String msg = infoFilePath + " not found.";
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][TOTALPAGE JOB][RESPONSE] > FILE_NOT_FOUND_EXCEPTION : " + msg);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            this.writeError(socket, msg);       
        } catch (Exception e) {
            String msg = infoFilePath + " - " + e.getMessage();
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][TOTALPAGE JOB][RESPONSE] > EXCEPTION : " + msg);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            this.writeError(socket, msg);
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
            try {
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            } catch (Exception e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][TOTALPAGE JOB][RESPONSE] > END").append(this.lineSeparator);
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][TOTALPAGE JOB] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);	
        }
    }
    
    private void sendPage(Socket socket, String resId, String key, String urfType, String resultDir,
        String jrfFile, String exportSeq, int pageNum, boolean isSvg, boolean logUse, StringBuffer logs, String logId, boolean debugUse, boolean detailUse) {

        StringBuffer requestLogs = new StringBuffer();
        
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
            
        String jrfName = "";
        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }

        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        String fileUrfPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xml";
        String fileInfoPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xmlinfo";
        BufferedWriter out = null;
        FileInputStream in = null;
        BufferedOutputStream outStream = null;

        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, fileUrfPath)
                || !this.isWithinDir(resultDir + this.fileSeparator + resId, fileInfoPath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        if (isSvg) {
            if (logUse && debugUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "][SVG][RESPONSE] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            
            String errMsg = "";	
            try {
                UbiViewer viewer = new UbiViewer(false, false);

                if (!viewer.sendSvgPage(socket.getOutputStream(), fileUrfPath, fileInfoPath, pageNum)) {
                    errMsg = viewer.getLastError();
                }
                
                viewer = null;
        
                if (!"".equals(errMsg) && logUse) { 
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PAGE JOB][" + pageNum + "][SVG][RESPONSE] > ERROR : " + errMsg);
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
            } catch (Exception e) {
                errMsg = "ER0203#" + e.getMessage() + " - " + jrfFile;
                
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PAGE JOB][" + pageNum + "][SVG][RESPONSE] > EXCEPTION : " + errMsg);
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
            }

            if (!"".equals(errMsg)) {
                this.writeError(socket, errMsg);
            }

            if (logUse && debugUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "][SVG][RESPONSE] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }

            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            
            return;
        }
        
        RandomAccessFile inInfo = null;

        // Send Stream
        long pageStart = -1;
        long pageEnd = -1;
        long sendSize = 0;
        if (logUse && debugUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "][RESPONSE] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
        try {
            inInfo = new RandomAccessFile(fileInfoPath, "r");     	

            int lastPage = 0;
            int currPageNum = 0;
            // wait until the requested page has been written to the info file; past the last page of a finished report it never will
            while (lastPage == 0) {
                inInfo.seek(0);
                currPageNum = inInfo.readInt();
                if (inInfo.readInt() == 0 && currPageNum < pageNum) throw new IOException("page " + pageNum + " not found.");

                if (currPageNum < pageNum) {
                    try {
                        Thread.currentThread().sleep(100);
                    } catch (Exception ee) {
                    }
                    if (logUse && debugUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "][RESPONSE] > Waiting for info file creation");
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }
                } else {
                    lastPage = 1;
                    if (pageNum == 1) {
                        pageStart = 0;
                        inInfo.seek(40);
                        pageEnd = inInfo.readLong();
                    } else {
                        inInfo.seek(40 + (8 * (pageNum-2)));
                        pageStart = inInfo.readLong();
                        pageEnd = inInfo.readLong();
                    }
                    sendSize = pageEnd - pageStart;
                }
            }
            
            if (urfType.equals("gzip")) {
                FileInputStream pageResult = null;
                byte[] buff = null;
                int size = 0;
                try {
                    pageResult = new FileInputStream(fileUrfPath);
                    pageResult.skip(pageStart);

                    // Send Message
                    outStream = new BufferedOutputStream(socket.getOutputStream());
                    while ((size = pageResult.read(buff = new byte[this.bufferSize], 0, (int)Math.min(this.bufferSize, sendSize))) != -1) {
                        outStream.write(buff, 0, size);
                        sendSize -= size;
                        if (sendSize == 0) break;
                    }
                    outStream.flush();
                } catch (Exception e) {
                    String msg = "Generate Error - " + jrfFile;	                
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PAGE JOB][" + pageNum + "][RESPONSE] > EXCEPTION : " + e.getMessage());
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }
                    
                    this.writeError(socket, msg);
                    e.printStackTrace();
                } finally {
                    try { 
                        if (outStream != null) {
                            outStream.close();
                            outStream = null;
                        }
                    } catch (Exception e) {
                    }

                    if (pageResult != null) pageResult.close();
                }
            } else {
                String loadedResult = this.readFileRange(fileUrfPath, pageStart, sendSize);

                if (loadedResult == null || loadedResult.trim().equals("")) {
                    String msg = "Generate Error - " + jrfFile;

                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PAGE JOB][" + pageNum + "][RESPONSE] > ERROR : " + msg);
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);	
                    }

                    this.writeError(socket, msg);  
                } else {
                    this.writeResponse(socket, loadedResult);	            	
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage() + " - " + jrfFile;

            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PAGE JOB][" + pageNum + "][RESPONSE] > EXCEPTION : " + msg);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }

            this.writeError(socket, msg);
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
            try {
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            } catch (Exception e) {
            }
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
            }
            try {
                if (inInfo != null) {
                    inInfo.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (logUse && debugUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "][RESPONSE] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);	
        }
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PAGE JOB][" + pageNum + "] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
    }
    
    private void sendPrintUrf(Socket socket, String resId, Element element, String key, String urfType, String resultDir, String jrfDir,
            String jrfFile, boolean isStreaming, String exportSeq, boolean logUse, StringBuffer logs, String logId, boolean debugUse, boolean detailUse) {

        StringBuffer requestLogs = new StringBuffer();
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }

        // URF File Part Path Information
        String jrfName = "";
        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }

        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        String fileUrfPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xml";
        String fileInfoPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xmlinfo";
        
        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, fileUrfPath)
                || !this.isWithinDir(resultDir + this.fileSeparator + resId, fileInfoPath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        // S3 파일 로컬 다운로드
        if (this.useS3) {
            if (logUse && debugUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB][S3] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            File file = new File(fileUrfPath);
            if (!file.exists()) {
                try {
                    Method method = this.s3ClientClass.getMethod("doesObjectExist", java.lang.String.class, java.lang.String.class);
                    if (method != null) {
                        String objectPath = "results"+ this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "urf" + this.fileSeparator;
                        Object[] obj = new Object[2];
                        obj[0] = this.bucketName;
                        obj[1] = objectPath + jrfName + ".xml";
                        Object result = method.invoke(this.s3Client, obj);
                        if (result != null) {
                            boolean exists = new Boolean(result.toString());
                            if (exists) {
                                File urfDir = new File(filePath + this.fileSeparator + "urf" + this.fileSeparator);
                                if (!urfDir.exists()) {
                                    if (!urfDir.mkdirs()) {
                                        if (logUse) {
                                            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB][S3] > ERROR : URF DIRECTORY CREATE FAIL");
                                            this.logger.info(requestLogs);
                                            requestLogs.setLength(0);
                                        }
                                    }
                                }
                                
                                method = this.s3ClientClass.getMethod("fileDownloadAll", java.lang.String.class, java.lang.String.class, java.lang.String.class);
                                if (method != null) {
                                    obj = new Object[3];
                                    obj[0] = this.bucketName;
                                    obj[1] = objectPath;
                                    obj[2] = filePath + this.fileSeparator + "urf" + this.fileSeparator;
                                    result = method.invoke(this.s3Client, obj);
                                }
                            } else {
                                if (logUse) {
                                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB][S3] > ERROR : URF FILE DOES NOT EXIST");
                                    this.logger.info(requestLogs);
                                    requestLogs.setLength(0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB][S3] > FILE DOWNLOAD FAIL EXCEPTION : " + e.getMessage());
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }
                }
            }
            if (logUse && debugUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINT JOB][S3] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
        }

        // Streaming Env Setting
        RandomAccessFile inInfo = null;
        if (isStreaming) {
            File fileUrf = new File(fileUrfPath);
            if (!fileUrf.exists()) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB] > ERROR : ER0208#URF File not found.");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
                this.writeError(socket, "ER0208#" + "URF File not found.");
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB] > END");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
                return;
            }
            File fileInfo = new File(fileInfoPath);
            if (!fileInfo.exists()) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB] > ERROR : ER0208#" + "Info File not found.");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
                this.writeError(socket, "ER0208#" + "Info File not found.");
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB] > END");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
                return;
            }

            try {
                inInfo = new RandomAccessFile(fileInfoPath, "r");      	

                // wait until generation has finished
                while (true) {
                    inInfo.seek(0);
                    inInfo.readInt();
                    if (inInfo.readInt() == 0) {
                        break;
                    }
                    Thread.currentThread().sleep(100);
                }
                    
            } catch (Exception e) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB] > STREAMING ACCESS FILE EXCEPTION : " + e.getMessage());
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
            } finally {
                try {
                    if (inInfo != null) {
                        inInfo.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Send Stream
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB][RESPONSE] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }

        BufferedOutputStream out = null;
        FileInputStream in = null;
        byte[] buff = null;
        int size = 0;

        RandomAccessFile inStream = null;
        
        try {
            // Send Message
            if (socket.isConnected() && !socket.getKeepAlive()) {
                // Stream Send
                if (isStreaming) {
                    long pageStart = -1;
                    long pageEnd = -1;
                    
                    inStream = new RandomAccessFile(fileInfoPath, "r");
                    inStream.seek(0);
                    int pageCount = inStream.readInt();
                    in = new FileInputStream(fileUrfPath);
                   
                    ByteArrayOutputStream in2 = null;
                    StringBuffer fileBuffer = null;
                    
                    out = new BufferedOutputStream(socket.getOutputStream());
                    out.write(this.intToBytes(pageCount), 0, 4);

                    int size2 = 0;
                    for (int i = 1; i <= pageCount; i++) {
                        if (i == 1) {
                            pageStart = 0;
                            inStream.seek(40);
                            pageEnd = inStream.readLong();
                        } else {
                            inStream.seek(40 + (8 * (i-2)));
                            pageStart = inStream.readLong();
                            pageEnd = inStream.readLong();
                        }
                        long pageSize = pageEnd - pageStart;
                        
                        in2 = new ByteArrayOutputStream();
                        byte[] buff2 = null;
                        int size3 = 0;
                        while ((size3 = in.read(buff2 = new byte[this.bufferSize], 0, (int)Math.min(this.bufferSize, pageSize))) > 0) {
                            in2.write(buff2, 0, size3);
                            pageSize -= size3;
                            if (pageSize == 0) break;
                        }
                        in2.close();
                    
                        // gzip 처리
                        fileBuffer = new StringBuffer(); 
                        if (urfType.equals("gzip")) {
                            ByteArrayInputStream bi = new ByteArrayInputStream(in2.toByteArray());
                            GZIPInputStream gi = new GZIPInputStream(bi);
                            BufferedInputStream is = new BufferedInputStream(gi);
                            
                            ByteArrayOutputStream bb = new ByteArrayOutputStream();
                            byte[] bybf = null;
                            int rsize = 0;
                            while ((rsize = is.read(bybf = new byte[this.bufferSize], 0, this.bufferSize)) > 0) {
                                bb.write(bybf, 0, rsize);
                            }
                            is.close();
                            is = null;
                            gi.close();
                            gi = null;
                            bb.close();
                            bi.close();
                            bi = null;
                            
                            fileBuffer.append(new String(bb.toByteArray()));
                        } else {
                            if (i > 1) {
                                fileBuffer.append("<Doc>");
                            }
                            fileBuffer.append(new String(in2.toByteArray()));
                            fileBuffer.append("</Doc>");
                        }
                        
                        ByteArrayOutputStream bb2 = new ByteArrayOutputStream();
                        DeflaterOutputStream nos = new DeflaterOutputStream(
                                                bb2, new Deflater(Deflater.BEST_COMPRESSION));
                        
                        if (fileBuffer.length() > 0) {
                            nos.write(fileBuffer.toString().getBytes("utf-8"));
                        }
                        nos.close();
                        nos = null;
                        bb2.close();
                        fileBuffer = null;
                                                    
                        size2 = bb2.size();
                        out.write(this.intToBytes(i), 0, 4);
                        out.write(this.intToBytes(size2), 0, 4);
                        
                        if (size2 > 0) out.write(bb2.toByteArray(), 0, size2);
                        
                        out.flush();

                        bb2 = null;
                        buff = null;
                        in2 = null;
                    }
                } else { // Non-Streaming Send
                    DeflaterOutputStream zipOut = new DeflaterOutputStream(socket.getOutputStream(), new Deflater(Deflater.BEST_COMPRESSION));

                    if (urfType.equals("gzip")) {
                        String msg = "";
                        try {
                            UbiViewer viewer = new UbiViewer(false, false);
             
                            if (!viewer.sendGzipUrf(zipOut, fileUrfPath, fileInfoPath, isStreaming)) {
                                msg = viewer.getLastError();
                            }

                            viewer = null;
                        } catch (Exception e) {
                            msg = e.getMessage() + " - " + jrfFile;
                        }

                        if (!"".equals(msg)) {
                            if (logUse) {
                                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB][RESPONSE] > ERROR : " + msg);
                                this.logger.info(requestLogs);
                                requestLogs.setLength(0);
                            }
                            this.writeError(socket, "ER0208#" + msg);
                        }
                    } else {
                        buff = null;
                        in = new FileInputStream(fileUrfPath);
                        while ((size = in.read(buff = new byte[this.bufferSize], 0, this.bufferSize)) != -1) {
                            zipOut.write(buff, 0, size);
                        }
                        zipOut.close();
                    }
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage() + " - " + jrfFile;
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][PRINTURF JOB][RESPONSE] > EXCEPTION : " + msg);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            this.writeError(socket, "ER0208#" + msg);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
            try { 
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
            }
            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
            } catch (Exception e) {
            }
        }
        
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB][RESPONSE] > END").append(this.lineSeparator);
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][PRINTURF JOB] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);	
        }
    }

    private void sendUrf(Socket socket, String resId, Element element, String serviceId, String urfType, String key, String resultDir,
            String productDir, String productFile, String masterFileDir, String masterFileName, String arg, 
            boolean isMultiReport, int multiCount, boolean isExportChartImage, boolean adjustpage, 
            boolean isStreaming, String exportSeq, String session, String userHeader, String streamData, 
            boolean logUse, String clientType, String runtimeData, String datasetInfos, boolean isVoiceye, boolean isSvg, 
            String fontElement, boolean isRedbc, boolean isEForm, StringBuffer logs, String logId, boolean debugUse, boolean detailUse) {

        StringBuffer requestLogs = new StringBuffer();
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
        
        // URF File Part Path Information
        String jrfName = "";
        if (productFile.lastIndexOf(",") < 0) {
            jrfName = productFile.substring(0, productFile.lastIndexOf("."));
        } else {
            jrfName = productFile.substring(0, productFile.indexOf(",")).substring(0, productFile.indexOf("."));  
        }

        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        
        String outputFilePath = this.fileSeparator + "results" + this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "urf";

        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, filePath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        // Jrf 파일 존재 체크
        String productFiles = "";
        
        boolean productExist = false;
        String tempJrfDir = productDir.toUpperCase();
        String tempJrfFile = productFile.toUpperCase();
        
        if ("".equals(productDir) && (tempJrfFile.indexOf("HTTP://") == 0 || tempJrfFile.indexOf("HTTPS://") == 0) 
                || (tempJrfDir.indexOf("HTTP://") == 0 || tempJrfDir.indexOf("HTTPS://") == 0)) {
            productExist = true;
        } else if (isMultiReport || productFile.lastIndexOf(",") > 0) {
            String[] jrfs = productFile.split(",");
            for (int i = 0; i < jrfs.length; i++) {
                File file = new File(this.normalizePath(productDir) + "/" + jrfs[i]);
                if (!this.isWithinDir(productDir, file.getPath())) {
                    this.writeError(socket, "ER0001#Invalid Parameter");
                    return;
                }
                if (!file.exists()) {
                    productFiles = file.getAbsolutePath();
                    break;
                }
            }
            productExist = "".equals(productFiles);
        } else {
            File file = new File(this.normalizePath(productDir) + "/" + productFile);
            if (!this.isWithinDir(productDir, file.getPath())) {
                this.writeError(socket, "ER0001#Invalid Parameter");
                return;
            }
            productExist = file.exists();
            productFiles = file.getAbsolutePath();	
        }
        
        if (logUse && debugUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB] > JRF FILE : [" + productDir + "][" + productFile + "][" + productExist + "]");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
        
        if (productExist) {

            String fileUrfPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".urf";
            String fileXmlPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xml";
            String fileInfoPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xmlinfo";
            
            // Delete existing result files
            File delFile = new File(fileUrfPath);
            
            if (delFile.exists()) {
                delFile.delete();
            }
            
            delFile = new File(fileXmlPath);
            
            if (delFile.exists()) {
                delFile.delete();
            }
            
            if (isStreaming) {
                delFile = new File(fileInfoPath);

                if (delFile.exists()) {
                    delFile.delete();
                }
            }
            
            BufferedWriter out = null;
            FileInputStream in = null;
            BufferedOutputStream outStream = null;
            
            delFile = new File(fileXmlPath);

            File dummyFile = new File(filePath + this.fileSeparator + "urf");
            if (!dummyFile.exists()) {
                if (!dummyFile.mkdirs()) {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB > ERROR : URF DIRECTORY CREATE FAIL(" + filePath + "urf" + this.fileSeparator + ")");
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    } else {
                        System.out.println("URF Directory creation fail : " + filePath + "urf" + this.fileSeparator);
                    }
                }
            }	

            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][UBIVIEWER] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            
            // UbiViewer1
            UbiViewer viewer = new UbiViewer(false, false);
            
            // for debug
            viewer.logId = logId;
            viewer.isDebug = debugUse;
            viewer.isDetail = detailUse;
            viewer.logPrefix = "[URF JOB]";
            
            boolean useResource = true;
            try {
                useResource = !element.getAttributeValue("resource").equals("false");
            } catch (Exception e) {
            }
            if (!useResource) viewer.resource = "fixed";
            else viewer.resource = "true";
            
            viewer.fileURL = element.getAttributeValue("fileUrl");
            viewer.servletRoot = element.getAttributeValue("servletRoot");
            viewer.servletURL1 = "";
            viewer.servletURL2 = "";
            viewer.ubiServerURL = element.getAttributeValue("ubiserverUrl");
            viewer.jrfFileDir = productDir + "/";
            viewer.jrfFileName = productFile;
            viewer.arg = arg;
            
            if ((streamData != null) && (!streamData.equals("null")) && (!streamData.equals(""))) {
                viewer.servletURL2 = "";
                viewer.isLocalData = true;
                viewer.dataSource = streamData;
            } else {
                viewer.dataSource = element.getAttributeValue("dataSource");
            }
            
            // for XML
            String localValue = element.getAttributeValue("isLocalFile");
            if ((localValue != null) && (localValue.equalsIgnoreCase("false"))) viewer.isLocalFile = false;
            else viewer.isLocalFile = true;
            
            viewer.exectype = "TYPE6";
                        
            // Multi Report Info.
            try {
                viewer.coldim = element.getAttributeValue("coldim").trim();
                viewer.rowdim = element.getAttributeValue("rowdim").trim();
            } catch (Exception e) {
            }
            
            viewer.isMultiReport = isMultiReport;
            viewer.multiCount = multiCount;
            viewer.session = session;
            viewer.sessionid = key;
            viewer.userHeader = userHeader;
            viewer.gatewayProtocolType = this.runtimeReportSrc;
            
            viewer.serviceId = serviceId;
            viewer.isVoiceye = isVoiceye;
            if (isVoiceye) {
                String voiceyeClassName = element.getAttributeValue("voiceyeClassName").trim(); 
                viewer.voiceyeClassName = voiceyeClassName;
            }
            
            String fileDrmClassName = "";
            try {
                String httpConnectionClassName = element.getAttributeValue("httpConnectionClassName");
                httpConnectionClassName = StrUtil.nvl(httpConnectionClassName, "");
                httpConnectionClassName = httpConnectionClassName.trim();
                if (!"".equals(httpConnectionClassName)) viewer.setHttpConnectionClassName(httpConnectionClassName);	
            } catch (Exception e) {
            }
            
            viewer.fontElement = fontElement;
            
            viewer.masterFileDir = masterFileDir;
            viewer.masterFileName = masterFileName;
            viewer.isRedbc = isRedbc;
            viewer.isEForm = isEForm;
                
            try {
                String metaUrl = element.getAttributeValue("metaDataUrl").trim();
                viewer.metaUrl = metaUrl;
            } catch (Exception e) {
            }
            if (clientType == null || "".equals(clientType)) {		    	
            }
            else if (clientType.equals("nexacro")) {
                viewer.clientType = "nexacro";
                if (runtimeData != null && !runtimeData.equals("")) {
                    viewer.isRuntimeReport = true;
                    viewer.runtimeReportSrc = runtimeData;
                }
                viewer.datasetInfos = datasetInfos;
            }
            else if (clientType.equals("spreadjs")) {
                viewer.clientType = "spreadjs"; 
                if (runtimeData != null && !runtimeData.equals("")) {
                    viewer.isRuntimeReport = true;
                    viewer.runtimeReportSrc = runtimeData;
                }
            }
            else if (clientType.equals("html")) {
                viewer.clientType = "html";
                if (runtimeData != null && !runtimeData.equals("")) {
                    viewer.isRuntimeReport = true;
                    viewer.runtimeReportSrc = runtimeData;
                }
            }
            try {
                viewer.isExportChartImage = isExportChartImage;
            } catch (Exception e) {
            }
            try {
                viewer.adjustpage = adjustpage;
            } catch (Exception e) {
            }

            // 내보내기
            if (urfType == null || urfType.equals("") || urfType.equals("normal")) {
                if (isStreaming) viewer.setExportParams("URFIPA", fileUrfPath); 
                else viewer.setExportParams("URFIA", fileUrfPath);
            } else if (urfType.equals("gzip")) {
                if (isStreaming) viewer.setExportParams("URFIPGA", fileUrfPath); 
                else viewer.setExportParams("URFIGA", fileUrfPath);
            }
            
            String error = "";
            boolean timeOutFlag = false;
            int completeCnt = 0;
            long totalPage = 0;
            long lastPage = 0;
            
            // Thread
            if (isStreaming || isSvg) {
                try {
                    viewer.isStreaming = true;
                    viewer.isSvg = isSvg;
                    viewer.socketOutput = socket.getOutputStream();

                    viewer.loadReport();
                    error = viewer.getLastError();
                } catch (Exception e) {
                    error = e.getMessage();
                }
            } else {
                GeneratorThread gen = new GeneratorThread(this, viewer);
                gen.start();
                
                // Generator Start
                long start = System.currentTimeMillis();
                
                try {
                    while (true) {
                        // Time out Check
                        if (System.currentTimeMillis() - start > this.connectionTime) {
                            if (logUse) {
                                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][UBIVIEWER] > ERROR : CONNECTION TIMEOUT(" + this.connectionTime + ")");
                                this.logger.info(requestLogs);
                                requestLogs.setLength(0);	
                            }
                            
                            gen.interrupt();
                            gen.stop();
                            timeOutFlag = true;
                            break;
                        }
                        
                        // waiting for connection
                        gen.join(10000);
                        
                        if (!gen.isAlive()) {
                            break;
                        }
                    }

                    error = gen.getError();
                } catch (Exception e) {
                    error = e.getMessage();
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][UBIVIEWER] > EXCEPTION : " + e.getMessage());
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);	
                    }
                    e.printStackTrace();
                } finally {
                    if (viewer != null) viewer = null;
                    if (gen != null) gen = null;
                    Runtime.getRuntime().gc();
                }
            }

            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][UBIVIEWER] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }

            // S3 업로드
            if (useS3) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][S3] > START").append(this.lineSeparator);				
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][S3] > LOCAL PATH : " + filePath + this.fileSeparator + "urf").append(this.lineSeparator);
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][S3] > S3 PATH : " + outputFilePath);
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }			
                File file = new File(fileXmlPath);
                if (file.exists()) {
                    try {
                        Method method = this.s3ClientClass.getMethod("fileUploadAll", java.lang.String.class, java.lang.String.class, java.lang.String.class);
                        if (method != null) {
                            Object[] obj = new Object[3];
                            obj[0] = this.bucketName;
                            obj[1] = outputFilePath;
                            obj[2] = filePath + this.fileSeparator + "urf";
                            method.invoke(this.s3Client, obj);
                        }
                    } catch (Exception e) {
                        if (logUse) {
                            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][S3] > UPLOAD EXCEPTION : " + e.getMessage());
                            this.logger.info(requestLogs);
                            requestLogs.setLength(0);
                        }
                    }
                } else {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][S3] > UPLOAD ERROR : URF NOT EXISTS");
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }
                }
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][S3] > END");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
            }			
            
            // Send URF
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][RESPONSE] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            
            try {
                if (!isStreaming && !timeOutFlag && socket.isConnected() && !socket.getKeepAlive()) {
                    // URF is made
                    if ("".equals(error)) {
                        if (productExist) {
                            String send = "";
                            
                            if (new File(fileXmlPath).exists()) {
                                if (!isStreaming && urfType.equals("gzip")) {
                                    byte[] buff = null;
                                    int size = 0;
                                    in = new FileInputStream(fileXmlPath);
                                    outStream = new BufferedOutputStream(socket.getOutputStream());
                                    while ((size = in.read(buff = new byte[this.bufferSize], 0, this.bufferSize)) != -1) {
                                        outStream.write(buff, 0, size);
                                    }
                                    outStream.flush();
                                } else {
                                    if (isStreaming && completeCnt == 1) {
                                        send = this.readFileRange(fileXmlPath, 0, lastPage);
                                    } else {
                                        send = this.readFileText(fileXmlPath);									
                                    }

                                    // Send Message
                                    if ((send != null) && (!send.trim().equals(""))) {
                                        this.writeResponse(socket, send);
                                    } else {
                                        // Generating Error
                                        String msg = "Generate Error - " + productFile;
                                        if (logUse) {
                                            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][RESPONSE] > ERROR : ER0202#" + msg);
                                            this.logger.info(requestLogs);
                                            requestLogs.setLength(0);
                                        }
                                        this.writeError(socket, "ER0202#" + msg);
                                    }
                                }
                            } else {
                                // missing target file
                                socket.getOutputStream().close();
                            }
                        } else {
                            // not found file
                            String msg = this.normalizePath(productFiles) + " not found.";
                            if (logUse) {
                                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][RESPONSE] > ERROR : " + msg);
                                this.logger.info(requestLogs);
                                requestLogs.setLength(0);
                            }
                            
                            this.writeError(socket, "ER0201#" + msg);
                        }
                    } else {
                        if (logUse) {
                            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][RESPONSE] > ERROR : ER0201#" + error);
                            this.logger.info(requestLogs);
                            requestLogs.setLength(0);
                        }
                        
                        this.writeError(socket, "ER0201#" + error);
                    }
                }
            } catch (Exception e) {
                error = "ER0203#" + e.getMessage() + " - " + productFile;
                
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB][RESPONSE] > EXCEPTION : " + error);
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }

                this.writeError(socket, error);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (Exception e) {
                }
                try {
                    if (outStream != null) {
                        outStream.close();
                        outStream = null;
                    }
                } catch (Exception e) {
                }
                try { 
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
            
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB][RESPONSE] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
        } else {
            String error = "ER0201#" + this.normalizePath(productFiles) + " not found.";

            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][URF JOB] > ERROR : " + error);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            
            this.writeError(socket, error);
        }

        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][URF JOB] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
    }

    
    /**
     * Creates the pdf from the generated URF and sends it, prefixed by its length.
     * 
     * @param socket
     *            the socket
     * @param jrfFile
     *            the report file
     * @param key
     *            the key
     * @param logUse
     *            the log use
     * @param logs
     *            the log message
     */
    private void sendPdf(Socket socket, String resId, Element element, String key, String urfType, String resultDir, String jrfDir,
            String jrfFile, String arg, boolean isStreaming, String exportSeq, String session, boolean logUse, boolean isVoiceye, StringBuffer logs) {
        if (logUse) {
            this.appendLine(logs, "------------------------------------------------------------");
            this.appendLine(logs, "> PDF START.");
        }

        // URF File Part Path Information
        String jrfName = "";
        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }

        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;

        // XML File Part
        String fileXmlPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xml";
        String fileInfoPath = filePath + this.fileSeparator + "urf"	+ this.fileSeparator + jrfName + ".xmlinfo";
        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, filePath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        // S3 파일 다운로드
        if (this.useS3) {
            File file = new File(fileXmlPath);
            if (!file.exists()) {
                try {
                    Method method = this.s3ClientClass.getMethod("doesObjectExist", java.lang.String.class, java.lang.String.class);
                    if (method != null) {
                        String objectPath = "results" + this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "urf" + this.fileSeparator;
                        Object[] obj = new Object[2];
                        obj[0] = this.bucketName;
                        obj[1] = objectPath + jrfName + ".xml";
                        Object result = method.invoke(this.s3Client, obj);
                        if (result != null) {
                            boolean exists = new Boolean(result.toString());
                            if (exists) {
                                File urfDir = new File(filePath + this.fileSeparator + "urf" + this.fileSeparator);
                                if (!urfDir.exists()) {
                                    if (!urfDir.mkdirs()) {
                                        this.appendLine(logs, "> Error : [OUTPUT_PDF] URF DIRECTORY CREATE FAIL.");
                                    }
                                }
                                
                                method = this.s3ClientClass.getMethod("fileDownloadAll", java.lang.String.class, java.lang.String.class, java.lang.String.class);
                                if (method != null) {
                                    obj = new Object[3];
                                    obj[0] = this.bucketName;
                                    obj[1] = objectPath;
                                    obj[2] = filePath + this.fileSeparator + "urf" + this.fileSeparator;
                                    result = method.invoke(this.s3Client, obj);
                                }
                            } else {
                                this.appendLine(logs, "> Error : [OUTPUT_PDF] S3 URF FILE DOES NOT EXIST.");
                            }
                        }
                    }
                } catch (Exception e) {
                    this.appendLine(logs, "> Error : [OUTPUT_PDF] S3 FILE DOWNLOAD FAIL - EXCEPTION [" + e.getMessage() + "]");
                }
            }
        }
        
        // Export PDF File Part
        String fileExportPath = filePath + this.fileSeparator + "pdf" + this.fileSeparator + jrfName + "_" + exportSeq + ".pdf";
        
        // Export PDF File Create
        File exportPath = new File(filePath + this.fileSeparator + "pdf");
        
        if (!exportPath.exists()) {
            if (!exportPath.mkdirs()) {
                if (logUse) {							
                    this.appendLine(logs, "> PDF Directory creation fail : " + filePath + this.fileSeparator + "pdf");
                } else {
                    System.out.println("PDF Directory creation fail : " + filePath + this.fileSeparator + "pdf");
                }
            }
        }
        
        // Streaming
        RandomAccessFile inInfo = null;
        if (isStreaming) {
            try {
                inInfo = new RandomAccessFile(fileInfoPath, "r");      	

                // wait until generation has finished
                while (true) {
                    inInfo.seek(0);
                    inInfo.readInt();
                    if (inInfo.readInt() == 0) {
                        break;
                    }
                    Thread.currentThread().sleep(100);
                }
                    
            } catch (Exception e) {
            } finally {
                try {
                    if (inInfo != null) {
                        inInfo.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } 
        
        UbiViewer viewer = new UbiViewer(false, false);
    
        viewer.servletRoot = element.getAttributeValue("servletRoot").trim();
        viewer.servletURL1 = "";
        viewer.servletURL2 = "";
        viewer.jrfFileDir = "";
        viewer.setJrfFileName(fileXmlPath);
        viewer.arg = arg;

        viewer.exectype = "TYPE6";
        viewer.setExportParams("PDF", fileExportPath);
        
        viewer.session = session;
        viewer.sessionid = key;
        
        viewer.isVoiceye = isVoiceye;
        {
            try {
                String metaUrl = element.getAttributeValue("metaDataUrl").trim();
                viewer.metaUrl = metaUrl;
            } catch (Exception e) {
            }
        }
        String fileDrmClassName = "";
        try {
            fileDrmClassName = element.getAttributeValue("fileDrmClassName");
            fileDrmClassName = StrUtil.nvl(fileDrmClassName, "");
        } catch (Exception e) {
        }
        viewer.setFileDrmClassName(fileDrmClassName.trim());
        
        try {
            String httpConnectionClassName = element.getAttributeValue("httpConnectionClassName");
            httpConnectionClassName = StrUtil.nvl(httpConnectionClassName, "");
            httpConnectionClassName = httpConnectionClassName.trim();
            if (!"".equals(httpConnectionClassName)) viewer.setHttpConnectionClassName(httpConnectionClassName);
        } catch (Exception e) {
        }
         
        if (System.getProperty("os.name").indexOf("Win") == -1) {
            String fontPath = StrUtil.nullToEmpty(System.getProperty("sun.java2d.fontpath"));
                
            if (fontPath.equals("")) {
                fontPath = this.normalizePath(System.getProperty("java.home")) + this.fileSeparator + "lib" + this.fileSeparator + "fonts";
            } else {
                fontPath = this.normalizePath(System.getProperty("sun.java2d.fontpath"));
            }
            
            viewer.setFontPath(fontPath);
        }

        if (logUse) this.appendLine(logs, "> Create.");
            
        GeneratorThread gen = new GeneratorThread(this, viewer);
        if (urfType.equals("gzip") && isStreaming) {
            GeneratorThread.setGzip(gen, true);
            GeneratorThread.setXml(gen, fileXmlPath);
            GeneratorThread.setInfo(gen, fileInfoPath);
        }
        
        boolean timeOutFlag = true;
        gen.start();
        
        // Generator Start
        long start = System.currentTimeMillis();
        try {
            while (true) {
                // Time out Check
                if (System.currentTimeMillis() - start > this.connectionTime) {
                    this.appendLine(logs, "> Connection Timeout.");
                    gen.interrupt();
                    gen.stop();
                    timeOutFlag = false;
                    break;
                }
                
                // waiting for connection
                gen.join(10000);
                
                if (!gen.isAlive()) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (viewer != null) viewer = null;
            if (gen != null) gen = null;
        }
                
        FileInputStream in = null;
        BufferedOutputStream out = null;
        
        try {					
            if (timeOutFlag && (socket.isConnected() && !socket.getKeepAlive())) {
                byte[] buff = null;
                int size = 0;
                
                if (logUse) this.appendLine(logs, "> Transfer.");
                
                long fileLength = new File(fileExportPath).length();

                in = new FileInputStream(fileExportPath);
                out = new BufferedOutputStream(socket.getOutputStream());

                // Send File Length
                byte[] byteArray = this.intToBytes((int)fileLength);
                out.write(byteArray);
                
                // Send Message
                while ((size = in.read(buff = new byte[this.bufferSize], 0, this.bufferSize)) != -1) {
                    out.write(buff, 0, size);					
                }
                out.flush();
            }
        } catch (SocketException e) {
        } catch (Exception e) {
            if (logUse) {
                this.appendLine(logs, "> Error : " + e.getMessage());
            } else {
                e.printStackTrace();
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
            try { 
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
            }				
        }
        
        if (logUse) this.appendLine(logs, "> PDF END.");
    }

    /**
     * Sends the image, prefixed by "%IMAGE" and its length.
     * 
     * @param socket
     *            the socket
     * @param jrfFile
     *            the report file
     * @param key
     *            the key
     * @param arg
     *            the argument
     * @param logs
     *            the logs
     */
    private void sendImage(Socket socket, String resId, String key, String resultDir, String jrfDir, String jrfFile, String imageId, String arg, boolean isStreaming, String exportSeq, String session, boolean logUse, StringBuffer logs) {
        String jrfName = "";

        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }
        
        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        
        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        String imagePath = filePath + this.fileSeparator + "urf" + this.fileSeparator + imageId;

        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, imagePath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        // S3 파일 다운로드
        if (this.useS3) {
            // XML File Part
            String fileXmlPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xml";
            File file = new File(fileXmlPath);
            if (!file.exists()) {
                try {
                    Method method = this.s3ClientClass.getMethod("doesObjectExist", java.lang.String.class, java.lang.String.class);
                    if (method != null) {
                        String objectPath = "results" + this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "urf" + this.fileSeparator;
                        Object[] obj = new Object[2];
                        obj[0] = this.bucketName;
                        obj[1] = objectPath + jrfName + ".xml";
                        Object result = method.invoke(this.s3Client, obj);
                        if (result != null) {
                            boolean exists = new Boolean(result.toString());
                            if (exists) {
                                File urfDir = new File(filePath + this.fileSeparator + "urf" + this.fileSeparator);
                                if (!urfDir.exists()) {
                                    if (!urfDir.mkdirs()) {
                                        this.appendLine(logs, "> Error : [OUTPUT_IMAGE] URF DIRECTORY CREATE FAIL.");
                                    }
                                }
                                method = this.s3ClientClass.getMethod("fileDownloadAll", java.lang.String.class, java.lang.String.class, java.lang.String.class);
                                if (method != null) {
                                    obj = new Object[3];
                                    obj[0] = this.bucketName;
                                    obj[1] = objectPath;
                                    obj[2] = filePath + this.fileSeparator + "urf" + this.fileSeparator;
                                    result = method.invoke(this.s3Client, obj);
                                }
                            } else {
                                this.appendLine(logs, "> Error : [OUTPUT_IMAGE] S3 URF FILE DOES NOT EXIST.");
                            }
                        }
                    }
                } catch (Exception e) {
                    this.appendLine(logs, "> Error : [OUTPUT_IMAGE] S3 FILE DOWNLOAD FAIL - EXCEPTION [" + e.getMessage() + "]");
                }
            }
        }
        
        FileInputStream in = null;
        byte[] buff = null;
        int size = 0;
        
        BufferedOutputStream out = null;
        
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            
            File file = null;
            
            if ((file = new File(imagePath)).exists()) {
                if ((imagePath != null) && (new File(imagePath).exists())) {
                    long fileLength = file.length();
                    out.write("%IMAGE".getBytes());
                    // Send File Length
                    byte[] byteArray = this.intToBytes((int)fileLength);
                    out.write(byteArray);

                    in = new FileInputStream(imagePath);

                    // Send Message
                    while ((size = in.read(buff = new byte[this.bufferSize], 0, this.bufferSize)) != -1) {
                        out.write(buff, 0, size);
                    }
                    out.flush();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
            try { 
                if (in != null) {
                    in.close();
                    in = null;            		
                }
            } catch (Exception e) {
            }
        }
    }

    private void sendExport(Socket socket, String resId, Element element, String key, String urfType, String resultDir,
            String jrfDir, String jrfFile, String arg, boolean isStreaming, String exportSeq, 
            String reportTitle, String sheetName, String session, String streamData, 
            boolean logUse, String clientType, String runtimeData, String datasetInfos, StringBuffer logs, int subType, String imageType, int imageScale,
            boolean isExportChartImage, boolean adjustpage, boolean excelExportLineItem, boolean isVoiceye, boolean isRedbc, 
            String password, String drmDocNumber, String drmDocName, String drmPageNames,
            String excelPrintPaperSize, int excelPrintfitWidth, int excelPrintfitHeight, boolean excelSheetPerReport, boolean excelSheetPerMasterPage, boolean excelSheetPerPage, boolean skipMasterItem, int excelSheetPerPageCount, boolean hmlTableProtect, String hmlTextWrap,
            String tiffType, boolean tiffPerPage, String logId, boolean debugUse, boolean detailUse) {

        StringBuffer requestLogs = new StringBuffer();
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }

        // URF File Part Path Information
        String jrfName = "";
        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }

        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        
        String outputDir = this.normalizePath(resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim()) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        String outputFilePath = this.fileSeparator + "results" + this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "export";

        String jrfPath = resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim();
        String filePath = this.normalizePath(jrfPath) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;
        
        // XML File Part
        String fileXmlPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xml";
        String fileInfoPath = filePath + this.fileSeparator + "urf" + this.fileSeparator + jrfName + ".xmlinfo";

        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, filePath)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        // Streaming Env Setting
        if (isStreaming) {
            RandomAccessFile inInfo = null;
            try {
                inInfo = new RandomAccessFile(fileInfoPath, "r");      	

                // wait until generation has finished
                while (true) {
                    inInfo.seek(0);
                    inInfo.readInt();
                    if (inInfo.readInt() == 0) {
                        break;
                    }
                    Thread.currentThread().sleep(100);
                }
                    
            } catch (Exception e) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB] > STREAMING ACCESS FILE EXCEPTION : " + e.getMessage());
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
            } finally {
                try {
                    if (inInfo != null) {
                        inInfo.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } 
        
        // S3 파일 다운로드
        if (this.useS3) {
            File file = new File(fileXmlPath);
            if (!file.exists()) {
                if (logUse && debugUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][S3] > START");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);	
                }	
                
                try {
                    Method method = this.s3ClientClass.getMethod("doesObjectExist", java.lang.String.class, java.lang.String.class);
                    if (method != null) {
                        String objectPath = "results" + this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "urf" + this.fileSeparator;
                        Object[] obj = new Object[2];
                        obj[0] = this.bucketName;
                        obj[1] = objectPath + jrfName + ".xml";
                        Object result = method.invoke(this.s3Client, obj);
                        if (result != null) {
                            boolean exists = new Boolean(result.toString());
                            if (exists) {
                                File urfDir = new File(filePath + this.fileSeparator + "urf" + this.fileSeparator);
                                if (!urfDir.exists()) {
                                    if (!urfDir.mkdirs()) {
                                        if (logUse) {
                                            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][S3] > ERROR : URF DIRECTORY CREATE FAIL - " + filePath + this.fileSeparator + "urf" + this.fileSeparator);
                                            this.logger.info(requestLogs);
                                            requestLogs.setLength(0);	    		            				
                                        }
                                    }
                                }
                                
                                method = this.s3ClientClass.getMethod("fileDownloadAll", java.lang.String.class, java.lang.String.class, java.lang.String.class);
                                if (method != null) {
                                    obj = new Object[3];
                                    obj[0] = this.bucketName;
                                    obj[1] = objectPath;
                                    obj[2] = filePath + this.fileSeparator + "urf" + this.fileSeparator;
                                    result = method.invoke(this.s3Client, obj);
                                }
                            } else {
                                if (logUse) {
                                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][S3] > ERROR : URF FILE DOES NOT EXIST");
                                    this.logger.info(requestLogs);
                                    requestLogs.setLength(0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][S3] > EXCEPTION : FILE DOWNLOAD FAIL - " + e.getMessage());
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);	
                    }
                }
                
                if (logUse && debugUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][S3] > END");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);	
                }
            }
        }

        String fileExtension = jrfName;
        String fileExtension2 = "hml";
        if (subType == this.typeExportPdf) {
            fileExtension += ".pdf";
        } else if (subType == this.typeExportExcel) {
            fileExtension += ".xlsx";
        } else if (subType == this.typeExportExcel2) {
            fileExtension += ".xlsx";
        } else if (subType == this.typeExportRtf) {
            fileExtension += ".rtf";
        } else if (subType == this.typeExportHwp) {
            subType = this.typeExportHml;
            fileExtension += ".hwp";
            fileExtension2 = "hwp";
        } else if (subType == this.typeExportHml) {
            fileExtension += ".hml";
        } else if (subType == this.typeExportPptx) {
            fileExtension += ".pptx";
        } else if (subType == this.typeExportDocx) {
            fileExtension += ".docx";
        } else if (subType == this.typeExportXls) {
            fileExtension += ".xls";
        } else if (subType == this.typeExportImage) {
            fileExtension += "." + imageType;
        }
        String exportFile = outputDir + this.fileSeparator + "export" + this.fileSeparator + fileExtension; 

        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, exportFile)) {
            this.writeError(socket, "ER0001#Invalid Parameter");
            return;
        }

        File exportFilePath = new File(exportFile);
        if (logUse && debugUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB] > EXPORT FILE : " + exportFile);
            this.logger.info(requestLogs);
            requestLogs.setLength(0);	
        }

        if (exportFilePath.exists()) {
            exportFilePath.delete();
        }

        File exportPath = new File(outputDir + this.fileSeparator + "export");
        if (!exportPath.exists()) {
            if (!exportPath.mkdirs()) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB] > ERROR : EXPORT DIRECTORY CREATE FAIL - " + outputDir + this.fileSeparator + "export");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);	
                }
            }
        }

        String fileDrmClassName = "";

        try {
            fileDrmClassName = element.getAttributeValue("fileDrmClassName");
            fileDrmClassName = StrUtil.nvl(fileDrmClassName, "");
        } catch (Exception e) {
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB] > SET FILE_DRM_CLASS_NAME EXCEPTION : " + e.getMessage());
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }
        }
        fileDrmClassName = fileDrmClassName.trim();
        
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][UBIVIEWER] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
        
        // UbiViewer1
        UbiViewer viewer = new UbiViewer(false, false);
        
        // for debug
        viewer.logId = logId;
        viewer.isDebug = debugUse;
        viewer.isDetail = detailUse;
        viewer.logPrefix = "[EXPORT JOB]";

        viewer.setExportPassword(password);
        
        if (subType == this.typeExportExcel2) {
            boolean useResource = true;
            try {
                useResource = !element.getAttributeValue("resource").equals("false");
            } catch (Exception e) {
            }
            if (!useResource) viewer.resource = "fixed";

            viewer.fileURL = element.getAttributeValue("fileUrl").trim();
            viewer.servletRoot = element.getAttributeValue("servletRoot").trim();
            viewer.servletURL1 = "";
            viewer.servletURL2 = "";
            viewer.ubiServerURL = element.getAttributeValue("ubiserverUrl").trim();
            String[] jrfs = jrfFile.split(",");
            for (int i = 0; i < jrfs.length; i++) {
                if (jrfDir.toUpperCase().indexOf("HTTP://") != 0 && jrfDir.toUpperCase().indexOf("HTTPS://") != 0
                        && !this.isWithinDir(jrfDir, jrfDir + "/" + jrfs[i])) {
                    this.writeError(socket, "ER0001#Invalid Parameter");
                    return;
                }
            }
            viewer.jrfFileDir = jrfDir + "/";
            viewer.jrfFileName = jrfFile;
            viewer.arg = arg;
            
            if ((streamData != null) && (!streamData.equals("null")) && (!streamData.equals(""))) {
                viewer.servletURL2 = "";
                viewer.isLocalData = true;
                viewer.dataSource = streamData;
            } else {
                viewer.dataSource = element.getAttributeValue("dataSource").trim();
            }

            try {
                String metaUrl = element.getAttributeValue("metaDataUrl").trim();
                viewer.metaUrl = metaUrl;
            } catch (Exception e) {
            }
            
            // for XML
            String localValue = element.getAttributeValue("isLocalFile");
            if ((localValue != null) && (localValue.equalsIgnoreCase("false"))) viewer.isLocalFile = false;
            else viewer.isLocalFile = true;
            
            if (clientType != null && clientType.equals("nexacro")) {
                viewer.clientType = "nexacro";
                if (runtimeData != null && !runtimeData.equals("")) {
                    viewer.isRuntimeReport = true;
                    viewer.runtimeReportSrc = runtimeData;
                }
                viewer.datasetInfos = datasetInfos;
            } else if (clientType != null && clientType.equals("html")) {
                viewer.clientType = "html";
                if (runtimeData != null && !runtimeData.equals("")) {
                    viewer.isRuntimeReport = true;
                    viewer.runtimeReportSrc = runtimeData;
                }
            }
            
            viewer.exectype = "TYPE6";
            
            // Multi Report Info.
            try {
                viewer.coldim = element.getAttributeValue("coldim").trim();
                viewer.rowdim = element.getAttributeValue("rowdim").trim();
            } catch (Exception e) {
            }			

            if (!sheetName.equals("")) viewer.sheetName = sheetName;

            try {
                viewer.adjustpage = adjustpage;
                viewer.excelExportLineItem = excelExportLineItem;
                viewer.isExportChartImage = isExportChartImage;
                viewer.excelPrintPaperSize = excelPrintPaperSize;
                viewer.excelPrintfitWidth = excelPrintfitWidth;
                viewer.excelPrintfitHeight = excelPrintfitHeight;
            } catch (Exception e) {
            }

            if (skipMasterItem) viewer.setExportParams("EXCEL_XML_NO_OMIT", exportFile); 
            else viewer.setExportParams("EXCEL_xml_no", exportFile);
        } else {
            viewer.servletRoot = element.getAttributeValue("servletRoot").trim();
            viewer.servletURL1 = "";
            viewer.servletURL2 = "";
            viewer.jrfFileDir = "";
            viewer.setJrfFileName(fileXmlPath);
            
            viewer.exectype = "TYPE6";
            viewer.arg = arg;
            try {						
                String metaUrl = element.getAttributeValue("metaDataUrl").trim();
                viewer.metaUrl = metaUrl;
            } catch (Exception e) {
            }
            
            try {
                viewer.excelExportLineItem = excelExportLineItem;
                viewer.isExportChartImage = isExportChartImage;
                viewer.adjustpage = adjustpage;

                // Voiceye
                viewer.isVoiceye = isVoiceye;		
                if (isVoiceye) {
                    String voiceyeClassName = element.getAttributeValue("voiceyeClassName").trim(); 
                    viewer.voiceyeClassName = voiceyeClassName;	
                }
                
                viewer.excelPrintPaperSize = excelPrintPaperSize;
                viewer.excelPrintfitWidth = excelPrintfitWidth;
                viewer.excelPrintfitHeight = excelPrintfitHeight;
                viewer.excelSheetPerReport = excelSheetPerReport;
                viewer.excelSheetPerMasterPage = excelSheetPerMasterPage;
                viewer.excelSheetPerPage = excelSheetPerPage;
                viewer.excelSheetPerPageCount = excelSheetPerPageCount;
                viewer.hml_TableProtect = hmlTableProtect;
                viewer.hmlFileType = fileExtension2;
                viewer.hmlTextWrap = hmlTextWrap;
            
            } catch (Exception e) {
            }
                      
            String multiLanguageSupport = element.getAttributeValue("multiLanguageSupport");
            if (!StrUtil.isBlank(multiLanguageSupport)) {
                String value = multiLanguageSupport.trim();
                try {
                    Boolean support = new Boolean(value);
                    viewer.setMultiLanguageSupport(support);
                } catch (Exception e) {
                }
            }
            
            if (subType == this.typeExportPdf) {
                viewer.isRedbc = isRedbc;
                if (isRedbc) {
                    viewer.drmDocNumber = drmDocNumber;
                    viewer.drmDocName = drmDocName;
                    viewer.drmPageNames = drmPageNames;
                    
                    Element redbcInfo = this.document.getRootElement().getChild(this.redbcTag);
                    if (redbcInfo != null) {
                        String drmCopyProtectFileName = StrUtil.nvl(redbcInfo.getAttributeValue("drmCopyProtectFileName"), "");
                        viewer.drmCopyProtectFileName = drmCopyProtectFileName;
                        
                        String drmBarcodeType = StrUtil.nvl(redbcInfo.getAttributeValue("drmBarcodeType"), "");
                        viewer.drmBarcodeType = drmBarcodeType;
                    }
                }
                viewer.setExportParams("PDF", exportFile);
            } else if (subType == this.typeExportRtf) {
                viewer.setExportParams("RTF", exportFile);
            } else if (subType == this.typeExportImage) {
                if (imageType.equals("tif")) viewer.setExportParams("IMAGE", exportFile, tiffType);
                else viewer.setExportParams("IMAGE", exportFile);
                viewer.setImageScale(imageScale);
                viewer.isZipExportFile = true;
                if (tiffPerPage) {
                    viewer.isTiffPerPage = true;
                }
            } else if (subType == this.typeExportHml) {
                viewer.setExportParams("HML", exportFile); 
            } else if (subType == this.typeExportPptx) {
                viewer.setExportParams("PPTX", exportFile); 
            } else if (subType == this.typeExportDocx) {
                viewer.setExportParams("DOCX", exportFile); 
            } else if (subType == this.typeExportExcel || subType == this.typeExportXls) {
                if (!sheetName.equals("")) viewer.sheetName = sheetName;

                if (subType == this.typeExportXls) {
                    viewer.setExportParams("EXCEL", exportFile); 
                } else {
                    viewer.setExportParams("EXCEL_xml", exportFile);
                }
            }
        }

        if (key != null && !"".equals(key)) viewer.sessionid = key;

        if (System.getProperty("os.name").indexOf("Win") == -1) {
            String fontPath = StrUtil.nullToEmpty(System.getProperty("sun.java2d.fontpath"));

            if (fontPath.equals("")) {
                fontPath = this.normalizePath(System.getProperty("java.home")) + this.fileSeparator + "lib" + this.fileSeparator + "fonts";
            } else {
                fontPath = this.normalizePath(System.getProperty("sun.java2d.fontpath"));
            }

            viewer.setFontPath(fontPath);
            
            if (logUse && debugUse && detailUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][UBIVIEWER] > SET FONTPATH : " + this.normalizePath(System.getProperty("java.home")) + this.fileSeparator + "lib" + this.fileSeparator + "fonts");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }				
        }
        
        viewer.setFileDrmClassName(fileDrmClassName);

        try {
            String httpConnectionClassName = element.getAttributeValue("httpConnectionClassName");
            httpConnectionClassName = StrUtil.nvl(httpConnectionClassName, "");
            httpConnectionClassName = httpConnectionClassName.trim();
            if (!"".equals(httpConnectionClassName)) viewer.setHttpConnectionClassName(httpConnectionClassName);
        } catch (Exception e) {
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][UBIVIEWER] > SET HTTP_CONNECTION_CLASS_NAME EXCEPTION : " + e.getMessage());
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }
        }

        // Send Export Data
        String msg = "";
         
        try {
            viewer.socketOutput = socket.getOutputStream();
            socket.getOutputStream().write(new byte[1]);
            socket.getOutputStream().flush();
            
            if (subType == this.typeExportExcel2 || subType == this.typeExportExcel || subType == this.typeExportXls) {
                if (subType != this.typeExportExcel2 && urfType.equals("gzip") && isStreaming) {
                    viewer.RetrieveGZipUrf(fileXmlPath, fileInfoPath, true);
                } else {
                    viewer.loadReport();
                }
            } else {
                viewer.retrieveUrf(fileXmlPath, fileInfoPath, isStreaming, urfType);
            }

            msg = viewer.getLastError();
            if (!"".equals(msg) && logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][UBIVIEWER] > ERROR : " + msg);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }
        } catch (Exception e) {
            msg = e.getMessage();
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][UBIVIEWER] > EXCEPTION : " + msg);
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }
        }

        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][UBIVIEWER] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);	
        }
                    
        if ("".equals(msg)) {
            // S3 업로드
            if (useS3) {
                if (logUse && debugUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][S3] > START");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }								
                try {
                    Method method = this.s3ClientClass.getMethod("fileUpload", java.lang.String.class, java.lang.String.class, java.io.File.class);
                    if (method != null) {
                        Object[] obj = new Object[3];
                        obj[0] = this.bucketName;
                        obj[1] = outputFilePath;
                        obj[2] = new File(subType == this.typeExportImage ? new File(exportFile).getParent() + this.fileSeparator + jrfName + ".zip" : exportFile);
                        method.invoke(this.s3Client, obj);
                        Thread.currentThread().sleep(100);

                    }
                } catch (Exception e) {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][S3] > EXPORT FILE UPLOAD EXCEPTION : " + e.getMessage());
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);	
                    }
                }
                if (logUse && debugUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][S3] > END");
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);	
                }
            }
            
            // Send export file name
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][RESPONSE] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }
            try {
                if (subType == this.typeExportImage) {
                    String zipimgName = jrfName + ".zip";
                    socket.getOutputStream().write(("^filename#" + zipimgName).getBytes("UTF-8"));
                } else {
                    socket.getOutputStream().write(("^filename#" + fileExtension).getBytes("UTF-8"));
                }
            } catch (Exception se) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][RESPONSE] > EXPORT_IMAGE EXCEPTION : " + se.getMessage());
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);	
                }
            } finally {
                try {
                    if (socket.getOutputStream() != null) {
                        socket.getOutputStream().close();
                    }
                } catch (Exception e) {
                    if (logUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][EXPORT JOB][RESPONSE] > OUTPUT STREAM EXCEPTION : " + e.getMessage());
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);	
                    }
                    e.printStackTrace();
                }
            }
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB][RESPONSE] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);	
            }
        } else {
            this.writeError(socket, "ER0201#" + msg);
        }

        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][EXPORT JOB] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);	
        }
    }

    private void sendDownload(Socket socket, String resId, String key, String resultDir, String jrfDir, String jrfFile, String exportFileName, String exportSeq, boolean logUse, StringBuffer logs, String logId, boolean debugUse, boolean detailUse) {

        StringBuffer requestLogs = new StringBuffer();
        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB] > START");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
        
        // URF File Part Path Information
        String jrfName = "";
        if (jrfFile.lastIndexOf(",") < 0) {
            jrfName = jrfFile.substring(0, jrfFile.lastIndexOf("."));
        } else {
            jrfName = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));  
        }
        jrfName = this.normalizePath(jrfName);
        if (jrfName.lastIndexOf(this.fileSeparator.charAt(0)) > 0) {
            jrfName = jrfName.substring(jrfName.lastIndexOf(this.fileSeparator.charAt(0)) + 1);
        }
        String outputDir = this.normalizePath(resultDir + this.fileSeparator + resId + this.fileSeparator + key.trim()) + this.fileSeparator + jrfName + this.fileSeparator + exportSeq;

        String file = outputDir + this.fileSeparator + "export" + this.fileSeparator +  exportFileName;
        if (!this.isWithinDir(resultDir + this.fileSeparator + resId, file)) {
            this.writeError(socket, "ER0201#File not found(" + exportFileName + ")!");
            return;
        }
        File f = new File(file);
        boolean fileFlag = f.exists();

        if (logUse && debugUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB] > FILE : [" + file + "][" + fileFlag + "]");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        } 

        // 파일이 없으면 s3에서 가지고 옴
        if (fileFlag == false && this.useS3) {
            if (logUse && debugUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB][S3] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            try {
                Method method = this.s3ClientClass.getMethod("doesObjectExist", java.lang.String.class, java.lang.String.class);
                if (method != null) {
                    String objectPath = "results" + this.fileSeparator + resId + this.fileSeparator + key.trim() + this.fileSeparator + jrfName + this.fileSeparator + exportSeq + this.fileSeparator + "export";
                    Object[] obj = new Object[2];
                    obj[0] = this.bucketName; 
                    obj[1] = objectPath + "/" + exportFileName;
                    if (logUse && debugUse) {
                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB][S3] > BUCKET : [" + obj[0] + "], PATH : [" + obj[1] + "]");
                        this.logger.info(requestLogs);
                        requestLogs.setLength(0);
                    }
                    Object result = method.invoke(this.s3Client, obj);
                    if (result != null) {
                        boolean exists = new Boolean(result.toString());
                        if (exists) {
                            File exportDir = new File(outputDir + this.fileSeparator + "export/");
                            if (!exportDir.exists()) {
                                if (!exportDir.mkdirs()) {
                                    if (logUse) {
                                        requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][DOWNLOAD JOB][S3] > ERROR : EXPORT DIRECTORY CREATE FAIL.");
                                        this.logger.info(requestLogs);
                                        requestLogs.setLength(0);
                                    }		            				
                                }
                            }

                            method = this.s3ClientClass.getMethod("fileDownload", java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class);	
                            if (method != null) {
                                obj = new Object[4];
                                obj[0] = this.bucketName;
                                obj[1] = "/" + objectPath;
                                obj[2] = exportFileName; 
                                obj[3] = outputDir + this.fileSeparator + "export" + this.fileSeparator;
                                result = method.invoke(this.s3Client, obj);
                            }
                            if (logUse && debugUse) {
                                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB][S3] > FILE DOWNLOAD SUCCESS.");
                                this.logger.info(requestLogs);
                                requestLogs.setLength(0);
                            }
                        } else {
                            if (logUse) {
                                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][DOWNLOAD JOB][S3] > ERROR : FILE DOES NOT EXISTS.");
                                this.logger.info(requestLogs);
                                requestLogs.setLength(0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][DOWNLOAD JOB][S3] > EXCEPTION : EXPORT FILE DOWNLOAD FAIL - " + e.getMessage());
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                }
            }
            if (logUse && debugUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB][S3] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
        }

        if (f.exists()) {
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB][RESPONSE] > START");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            BufferedOutputStream out = null;
            int size = 0;

            FileInputStream in = null;
            byte[] buff = null;

            try {
                // Send Message
                if (socket.isConnected() && !socket.getKeepAlive()) {
                    buff = null;
                    in = new FileInputStream(f);
                    out = new BufferedOutputStream(socket.getOutputStream());

                    // Send Message
                    while ((size = in.read(buff = new byte[this.bufferSize], 0, this.bufferSize)) != -1) {
                        out.write(buff, 0, size);
                    }
                    out.flush();
                }
            } catch (Exception e) {
                if (logUse) {
                    requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][DOWNLOAD JOB][RESPONSE] > EXCEPTION : " + e.getMessage());
                    this.logger.info(requestLogs);
                    requestLogs.setLength(0);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (Exception e) {
                }
                
                try { 
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                } catch (Exception e) {
                }
            }
            
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB][RESPONSE] > END");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
        } else {
            if (logUse) {
                requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[E][DOWNLOAD JOB] > ERROR : ER0201#File not found(" + exportFileName + ")");
                this.logger.info(requestLogs);
                requestLogs.setLength(0);
            }
            this.writeError(socket, "ER0201#File not found(" + exportFileName + ")!");
        }

        if (logUse) {
            requestLogs.append(this.logger.format(logId, "UBISERVICE")).append("[I][DOWNLOAD JOB] > END");
            this.logger.info(requestLogs);
            requestLogs.setLength(0);
        }
    }

    /**
     * Read range.
     * 
     * @param path
     *            the path
     * @param start
     *            the start
     * @param size
     *            the size
     * @return the string
     */
    private synchronized String readFileRange(String path, long start, long size) {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        String result = "";

        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            in.skip(start);
            byte[] buff = null;
            int len = 0;
            long remain = size;
            if (start != 0) {
                outs.write("<Doc>".getBytes());
            }
            while ((len = in.read(buff = new byte[this.bufferSize], 0, (int)Math.min(this.bufferSize, remain))) > 0) {
                outs.write(buff, 0, len);
                remain -= len;
                if (remain == 0) break;
            }
            outs.write("</Doc>".getBytes());
            result = outs.toString("UTF-8");
            outs.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {}
        }

        return result;
    }
    
    /**
     * Read Text.
     * 
     * @param path
     *            the path
     * @return the string
     */
    private synchronized String readFileText(String path) {
        StringBuffer sb = new StringBuffer();
        BufferedReader in = null;
        
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
            char[] cbuff = null;
            int size = 0;
            while ((size = in.read(cbuff = new char[this.bufferSize], 0, this.bufferSize)) != -1) {
                sb.append(cbuff, 0, size);
            }
            
            in.close();
        } catch (Exception e) {
            e.printStackTrace();			
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        
        return sb.toString().trim();
    }
    
    /**
     * Validate String.
     * 
     * @param str
     *            the string to validate
     * @return boolean
     */
    private boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        return str.trim().length() == 0;
    }
    
    /**
     * Normalize Path.
     * 
     * @param path
     *            the path
     * @return normalized path
     */
    private String normalizePath(String path) {
        String npath = path;
        
        if (!this.isBlank(npath)) {
            npath = ReplaceUtil.replace(npath, this.backslash, this.fileSeparator);
            
            while (npath.lastIndexOf(this.fileSeparator) == (npath.length() - 1)) {
                npath = npath.substring(0, npath.lastIndexOf(this.fileSeparator));
            }
        }
        
        return npath;
    }        

    /**
     * Checks that a path resolves to a location inside the given directory.
     * 
     * @param baseDir
     *            the directory
     * @param path
     *            the path
     * @return true if the path lies inside the directory
     */
    private boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(this.normalizePath(baseDir)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    
    /**
     * Int to Bytes (big-endian).
     * @param value
     * @return byteArray 
     */
    public final byte[] intToBytes(int value) {	
        byte[] byteArray = new byte[4]; 
        byteArray[0] = (byte)((value >> 24) & 0xFF); 
        byteArray[1] = (byte)((value >> 16) & 0xFF); 
        byteArray[2] = (byte)((value >> 8)  & 0xFF); 
        byteArray[3] = (byte)( value & 0xFF);
        return byteArray;
    } 

    // Accessors used by the helper classes of this package.

    static final String getLineSeparator(UbiService service) {
        return service.lineSeparator;
    }

    static final boolean usesS3(UbiService service) {
        return service.useS3;
    }

    static final Class getS3ClientClass(UbiService service) {
        return service.s3ClientClass;
    }

    static final String getBucketName(UbiService service) {
        return service.bucketName;
    }

    static final Object getS3Client(UbiService service) {
        return service.s3Client;
    }

    static final Element findResource(UbiService service, String resId) {
        return service.findResource(resId);
    }

    static final String normalizePath(UbiService service, String path) {
        return service.normalizePath(path);
    }
}
