/*
 * Runs one background thread, held in a static field, that serves Kinect sign input requests one
 * at a time through a single-slot mailbox. A caller posts a start or cancel request with
 * sendStartKIRequest or sendCancelKIRequest, then blocks in getKResult for the immediate reply. A
 * start request records a fresh request id in curKRequest and launches a separate thread that runs
 * an SWKinectInSession. When that session finishes, its converted result goes to the KinectInputEH
 * handler only if the id is still current, so after a cancel the input is dropped.
 */
package evretec;

public class KinectService extends Thread {
    private static KinectService kService = null;

    private static final SWLogger LOGGER = StdSWLogger.makeSWLogger("####  KinectService");

    private static final int KRID_START_INPUT = 0, KRID_CANCEL_INPUT = 1;

    public static KinectService ensureKinectService(EvreTecApplet.KinectInputEH kieh, String kisip) {
        return startKinectService(kieh, kisip, false);
    }

    public static KinectService startKinectService(
        EvreTecApplet.KinectInputEH kieh, String kisip, boolean reportextra
    ) {
        // Once started, the same instance is returned on every call until stopKinectService clears
        // the field.
        if (kService != null) {
            if (reportextra) LOGGER.logp(".startKinectService(): thread already exists.");
        } else {
            kService = new KinectService(kieh, kisip);
            kService.start();
        }
        return kService;
    }

    public static void ensureRemovedKinectService() {
        stopKinectService(false);
    }

    public static void stopKinectService(boolean reportnone) {
        if (kService == null) {
            if (reportnone) LOGGER.logp(".stopKinectService(): no service to stop!");
        } else {
            LOGGER.logp(": sending STOP to Kinect Service ...");
            kService.doStop();
            // Clearing the field lets the next ensure or start call create a new thread, since a
            // Thread object cannot be started twice.
            kService = null;
        }
    }

    private final EvreTecApplet.KinectInputEH KI_EVENT_HANDLER;
    private final String KI_SERVER_IP;

    private int kRequestCount = 0;
    private String curKRequest = null;

    private boolean kServiceStopped, gotKRqst;
    private int kRqst;
    private String[] kRqstArgs;
    private boolean gotKResult;
    private String[] kResult;

    public KinectService(EvreTecApplet.KinectInputEH kieh, String kisip) {
        KI_EVENT_HANDLER = kieh;
        KI_SERVER_IP = kisip;
        kRequestCount = 0;
        curKRequest = null;
        kServiceStopped = false;
        gotKRqst = false;
        gotKResult = false;
    }

    public void run() {
        LOGGER.logp(": thread starting ...");
        while (!kServiceStopped) {
            try {
                Object[] KRQST = getKRequest();
                // Any id other than KRID_START_INPUT is handled as a cancel.
                int RQST = (Integer) KRQST[0];
                String[] ARGS = (String[]) KRQST[1];
                String[] RESULT =
                    RQST == KRID_START_INPUT
                    ? doStartKinectInputSequence(ARGS)
                    : doCancelKinectInput(ARGS);
                sendKResult(RESULT);
            } catch (InterruptedException ix) {
                LOGGER.logp(": " + ix);
                kServiceStopped = true;
            }
        }
        LOGGER.logp(": thread done.");
    }

    public void doStop() {
        if (!kServiceStopped) {
            System.out.println("Interrupting KService thread ...");
            interrupt();
        }
    }

    public synchronized void sendStartKIRequest(String[] rargs) {
        sendKRequest(KRID_START_INPUT, rargs);
    }

    public void sendCancelKIRequest(String[] rargs) {
        sendKRequest(KRID_CANCEL_INPUT, rargs);
    }

    /**
     * Only one request is held: a request sent before the worker takes the previous one replaces
     * it.
     */
    protected synchronized void sendKRequest(int rid, String[] rargs) {
        kRqst = rid;
        kRqstArgs = rargs;
        gotKRqst = true;
        notifyAll();
    }

    protected synchronized Object[] getKRequest() throws InterruptedException {
        while (!gotKRqst) {
            wait();
        }
        // Resetting the flag after copying lets the next sendKRequest fill the slot again.
        Object[] result = new Object[] { kRqst, kRqstArgs };
        gotKRqst = false;
        return result;
    }

    protected synchronized void sendKResult(String[] result) {
        kResult = result;
        gotKResult = true;
        notifyAll();
    }

    public synchronized String[] getKResult() throws InterruptedException {
        while (!gotKResult) {
            wait();
        }
        String[] result = kResult;
        // Each result goes to one getKResult call; the reset makes the next call wait for a new
        // result.
        gotKResult = false;
        return result;
    }

    protected synchronized String nextKRequest() {
        // Ids run KSigns_0, KSigns_1 and so on; the counter never resets for the life of this
        // instance.
        curKRequest = "KSigns_" + kRequestCount;
        kRequestCount++;
        return curKRequest;
    }

    protected synchronized String currentKRequest() {
        return curKRequest;
    }

    protected synchronized String readAndNullifyCurrentKRequest() {
        String krqst = curKRequest;
        curKRequest = null;
        return krqst;
    }

    protected String[] doStartKinectInputSequence(String[] args) {
        String[] result = null;
        String oldkrqst = currentKRequest();
        // Only one input sequence may be active: a non-null current id means an earlier start has
        // neither finished nor been cancelled.
        if (oldkrqst != null) {
            result = EvreTecApplet.makeBadSwopResult("Kinect input already active.");
        } else if (!EvreTecApplet.swopArgsOK(args, 1)) {
            result =
                EvreTecApplet.makeBadSwopResult(
                    "Kinect input request should have exactly one argument.");
        } else {
            String SL = args[0];
            if (SL.equals("XXX")) {
                result = EvreTecApplet.makeBadSwopResult(SL + " is not supported.");
            } else {
                // The id is recorded before the input thread starts, so the reply and the later
                // kInputDone call carry the same id.
                String krqst = nextKRequest();
                startKInput(SL, krqst);
                result = EvreTecApplet.makeGoodSwopResult(krqst);
            }
        }
        return result;
    }

    protected String[] doCancelKinectInput(String[] args) {
        String msg = null;
        if (!EvreTecApplet.swopArgsOK(args, 1)) {
            msg = "Kinect cancel expects one argument, the request id.";
        } else {
            // The active id is cleared before the argument is compared, so a cancel with the wrong
            // id still ends the active request and replies with an error naming the expected id.
            String krqst = readAndNullifyCurrentKRequest();
            if (krqst == null)
                msg = "Kinect input not active.";
            else if (!checkValidKIRequestId(krqst, args[0])) {
                msg = "Expected request id was \"" + krqst + "\".";
            }
        }
        return msg == null ? EvreTecApplet.makeGoodSwopResult(0) : EvreTecApplet.makeBadSwopResult(msg);
    }

    protected void startKInput(final String SL, final String RQSTID) {
        Thread tkin = new Thread() {
                public void run() {
                    doKInput(SL, RQSTID);
                }
            };
        tkin.start();
    }

    protected void doKInput(String sl, String rqstid) {
        SWKinectInSession swkis = new SWKinectInSession(
            KI_SERVER_IP, -1, null, sl, rqstid);
        // Blocks this input thread, not the service thread, until the session ends; a null result
        // leads to a failure reply built from getErrorInfo.
        EvreTecApplet.KinectInputItem[][] kii = swkis.getKInput();
        // If a cancel has already cleared this id, the result goes only to the log.
        if (!takeCurrentKRequest(rqstid)) {
            LOGGER.logp(".doKInput(): "
                + (kii == null ? "invalid result" : "dropping input")
                + " for cancelled request " + rqstid + ".");
        } else {
            String[] result =
                kii != null
                ? makeGoodKSeqResult(sl, kii)
                : EvreTecApplet.makeBadSwopResult(swkis.getErrorInfo());
            KI_EVENT_HANDLER.kInputDone(rqstid, result);
        }
        LOGGER.logp(": asynch Kinect input thread done.");
    }

    /**
     * Clears the current id only when it is the given one, so a late result does not end a newer
     * request.
     */
    protected synchronized boolean takeCurrentKRequest(String rqstid) {
        boolean iscur = rqstid.equals(curKRequest);
        if (iscur) curKRequest = null;
        return iscur;
    }

    protected boolean isValidKIRequestId(String rid) {
        String cur = currentKRequest();
        // A null id matches only when no request is active.
        return rid == null ? cur == null : rid.equals(cur);
    }

    protected boolean checkValidKIRequestId(String validrid, String rid) {
        boolean OK =
            (validrid == null && rid == null) || (validrid.equals(rid));
        if (!OK)
            LOGGER.logp(": request id error: expected=" + validrid + ", actual=" + rid + ".");
        return OK;
    }

    protected static String[] makeGoodKSeqResult(
        String sl, EvreTecApplet.KinectInputItem[][] kii
    ) {
        // Index 1 holds the sequence count N, and index 2 + i holds sequence i as its item count
        // followed by its items; e.g. two items give "2 : 5_0.9; 7_0.4".
        int N = kii.length;
        String[] result = EvreTecApplet.makeGoodSwopResult(1 + N);
        result[1] = "" + N;
        for (int i = 0; i != N; i++) {
            EvreTecApplet.KinectInputItem[] ITEMS_i = kii[i];
            int K = ITEMS_i.length;
            String str_i = "" + K + " ";
            String sep = ": ";
            for (int k = 0; k != K; k++) {
                str_i += sep + makeKIIString(ITEMS_i[k]);
                sep = "; ";
            }
            result[2 + i] = str_i;
        }
        return result;
    }

    protected static String makeKIIString(EvreTecApplet.KinectInputItem kii) {
        return kii.CONCEPT_ID + "_" + kii.CONFIDENCE;
    }
}
