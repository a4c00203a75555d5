/*
 * Runs two parallel speech-translation tasks over one websocket client and merges their
 * per-sentence outputs into one bilingual stream. Both tasks auto-detect the spoken language and
 * receive the same audio. One task translates into the selected source language and the other into
 * the selected target language, so whichever language is spoken, one task gives a real
 * translation. Each server update is routed by task id to a per-channel sentence map, and its
 * sentence is then re-merged: the direction is inferred from the transcription, a winning channel
 * is scored, the translation text is stabilized, and the result goes to onMergedResult or, for an
 * unsupported language, to onLanguageOutOfRange. Callers set a language pair, connect, call
 * startStreaming, call sendAudioData repeatedly, then call finishStreaming; changing the pair,
 * resetting or disconnecting clears all per-task state.
 */
package com.pelratec.earphone.utils;

import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public final class BilingualVoiceTranslationSession {

    /**
     * Model name sent with each audio task in startTask.
     */
    private static final String TASK_MODEL = "translation";
    /**
     * Passed as the from-language of both tasks so the server detects the spoken language itself;
     * the direction is then worked out locally from the transcription.
     */
    private static final String AUTO_SOURCE_LANGUAGE = "auto";


    /**
     * Receives everything the session produces; the constructor rejects a null implementation, so
     * calls on it need no null check.
     */
    public interface Callback {

        /**
         * Called only when connectivity differs from the last reported value; since that value
         * starts false, the first report is always a connect.
         */
        void onConnectionStateChanged(boolean connected);

        /**
         * Receives one merged sentence per dispatch together with the languages settled on for
         * that sentence, which are also exposed as the active languages.
         */
        void onMergedResult(HOWebSocketProcessResult mergedResult,
                            String sourceLanguage,
                            String targetLanguage);

        /**
         * Called at most once per sentence id, and only once that sentence has ended, with its
         * transcription.
         */
        void onLanguageOutOfRange(String sentenceTranscription);

        /**
         * Called once both tasks of the current stream have reported finishing.
         */
        void onTaskFinished();

        /**
         * Receives websocket error messages as they arrive, and a report when startStreaming
         * cannot open both tasks.
         */
        void onError(String message);
    }

    private final Callback callback;
    /**
     * Task ids that have reported finishing; handleTaskFinished waits until both current ids are
     * present.
     */
    private final Set<String> finishedTaskIds = new HashSet<>();
    /**
     * Per-sentence output of the task that translates into the selected source language, keyed by
     * sentence id; TreeMap order is relied on for lastKey in the stale check and for walking
     * earlier sentences in extractSentenceText.
     */
    private final TreeMap<Integer, SentenceState> sourceSentenceMap = new TreeMap<>();
    /**
     * Same structure as sourceSentenceMap, fed by the task that translates into the selected
     * target language.
     */
    private final TreeMap<Integer, SentenceState> targetSentenceMap = new TreeMap<>();
    /**
     * Merged view per sentence id; it persists between updates so the chosen channel, translation
     * text and trusted direction stay stable while partial results arrive.
     */
    private final TreeMap<Integer, MergedSentenceState> mergedSentenceMap = new TreeMap<>();
    /**
     * Sentence ids already reported through onLanguageOutOfRange, so that each is reported only
     * once.
     */
    private final Set<Integer> outOfRangeSentenceIds = new HashSet<>();

    /**
     * Null until connectIfNeeded creates it and again after disconnect; each task call checks it
     * first.
     */
    private VoiceWebSocketClient translationClient;
    /**
     * Mirrors the last websocket status; startStreaming refuses to start tasks while it is false.
     */
    private boolean connected;
    /**
     * True from a successful start until finishStreaming, a disconnect, a reset or both tasks
     * finishing; sendAudioData drops audio while it is false.
     */
    private boolean streaming;
    /**
     * Last connectivity value passed to onConnectionStateChanged, used to suppress repeated
     * reports.
     */
    private boolean lastReadyState;

    /**
     * Pair chosen by the caller; setLanguagePair stores null as an empty string, so these are
     * never null.
     */
    private String selectedSourceLanguage = "";
    private String selectedTargetLanguage = "";
    /**
     * Direction of the most recently merged sentence, which may be the reverse of the selected
     * pair; cleared by resetTaskState.
     */
    private String activeSourceLanguage = "";
    private String activeTargetLanguage = "";
    /**
     * Ids returned by startTask for the two tasks; an empty id means no task, and
     * resolveTaskChannel routes updates by comparing against these.
     */
    private String sourceTaskId = "";
    private String targetTaskId = "";
    /**
     * Most recent update from each channel; getLatestHolder compares their timestamps to pick
     * which sentence to re-merge.
     */
    private ResultHolder sourceResultHolder;
    private ResultHolder targetResultHolder;

    public BilingualVoiceTranslationSession(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("");
        }
        this.callback = callback;
    }

    /**
     * Reflects the last websocket status, not whether a client object exists.
     */
    public boolean hasActiveConnection() {
        return connected;
    }

    /**
     * True as soon as a client object exists, even before the websocket reports that it is
     * connected.
     */
    public boolean hasCreatedClient() {
        return translationClient != null || connected;
    }

    /**
     * Returns whether the pair differs from the stored one and, if so, drops all task and sentence
     * state, because merged results depend on the pair. Task ids are cleared as well, so updates
     * from tasks already running are ignored from then on. The comparison uses the raw arguments
     * while the stored values have null replaced, so passing null while an empty string is stored
     * counts as a change.
     */
    public boolean setLanguagePair(String sourceLanguage, String targetLanguage) {
        boolean changed = !textEquals(selectedSourceLanguage, sourceLanguage)
                || !textEquals(selectedTargetLanguage, targetLanguage);
        selectedSourceLanguage = sourceLanguage == null ? "" : sourceLanguage;
        selectedTargetLanguage = targetLanguage == null ? "" : targetLanguage;
        if (changed) {
            resetTaskState();
        }
        return changed;
    }

    public boolean connectIfNeeded() {
        // Nothing is created while TranslationLanguageHelper judges the selected pair to be
        // invalid.
        if (!TranslationLanguageHelper.isValidManualLanguagePair(selectedSourceLanguage, selectedTargetLanguage)) {
            return false;
        }
        // The first call creates the client and returns true whenever the factory returned one,
        // even if the socket is not connected yet; later calls report the actual connection state.
        if (translationClient == null) {
            translationClient = VoiceServiceFactory.getInstance()
                    .createAndConnectTranslationVoiceMultiTask(new InternalVoiceCallback());
            return translationClient != null;
        }
        return connected;
    }

    /**
     * Tears down any client and task state first, so the new connection starts with no tasks;
     * reconnecting still needs a valid pair.
     */
    public void reconnect() {
        disconnect();
        connectIfNeeded();
    }

    /**
     * Reports false through the ready-state dispatch only if true was reported before.
     */
    public void disconnect() {
        if (translationClient != null) {
            translationClient.disconnect();
            translationClient = null;
        }
        connected = false;
        resetTaskState();
        dispatchReadyStateIfChanged();
    }

    /**
     * Starts one task per language of the pair and needs a connected client. Both tasks must
     * start: if either id comes back empty, the other task is stopped, state is cleared (which
     * also clears streaming) and onError is raised, so no half-open stream remains.
     */
    public void startStreaming() {
        if (!hasActiveConnection() || translationClient == null) {
            return;
        }
        // Clears sentences left by any earlier stream so that sentence ids from the new tasks
        // start in empty maps.
        resetTaskState();
        streaming = true;
        sourceTaskId = startTask(selectedSourceLanguage);
        targetTaskId = startTask(selectedTargetLanguage);
        if (isEmpty(sourceTaskId) || isEmpty(targetTaskId)) {
            if (!isEmpty(sourceTaskId)) {
                translationClient.stopTask(sourceTaskId);
            }
            if (!isEmpty(targetTaskId)) {
                translationClient.stopTask(targetTaskId);
            }
            resetTaskState();
            callback.onError("");
        }
    }

    /**
     * Sends the same buffer to both tasks; empty or null buffers, and calls made while not
     * streaming, are ignored without a report.
     */
    public void sendAudioData(byte[] audioData) {
        if (!streaming || audioData == null || audioData.length == 0 || translationClient == null) {
            return;
        }
        if (!isEmpty(sourceTaskId)) {
            translationClient.sendAudioData(sourceTaskId, audioData);
        }
        if (!isEmpty(targetTaskId)) {
            translationClient.sendAudioData(targetTaskId, audioData);
        }
    }

    /**
     * Tells both tasks that input is complete. Streaming is cleared first, so further audio is
     * dropped even when the client is gone. Final results and finish events still arrive
     * afterwards and are processed, because the task ids stay set until both tasks finish.
     */
    public void finishStreaming() {
        if (!streaming) {
            return;
        }
        streaming = false;
        if (translationClient == null) {
            return;
        }
        if (!isEmpty(sourceTaskId)) {
            translationClient.finishTask(sourceTaskId);
        }
        if (!isEmpty(targetTaskId)) {
            translationClient.finishTask(targetTaskId);
        }
    }

    /**
     * Clears the stream and all merged sentences without touching the connection; tasks on the
     * server are not stopped, but their later updates are ignored because the ids are cleared.
     */
    public void reset() {
        resetTaskState();
    }

    /**
     * Language that the last merged sentence was taken to be spoken in; empty before the first
     * merge and after a reset.
     */
    public String getActiveSourceLanguage() {
        return activeSourceLanguage;
    }

    public String getActiveTargetLanguage() {
        return activeTargetLanguage;
    }

    /**
     * Returns the session to a state with no tasks while leaving the connection fields and the
     * selected pair alone. All maps are cleared together so that sentence ids from different
     * streams never mix.
     */
    private void resetTaskState() {
        streaming = false;
        finishedTaskIds.clear();
        sourceResultHolder = null;
        targetResultHolder = null;
        activeSourceLanguage = "";
        activeTargetLanguage = "";
        sourceTaskId = "";
        targetTaskId = "";
        sourceSentenceMap.clear();
        targetSentenceMap.clear();
        mergedSentenceMap.clear();
        outOfRangeSentenceIds.clear();
    }

    /**
     * Losing the connection also stops streaming, so audio is not sent to tasks on a dead socket;
     * the task ids are kept.
     */
    private void handleConnectionChanged(boolean connected) {
        this.connected = connected;
        if (!connected) {
            streaming = false;
        }
        dispatchReadyStateIfChanged();
    }

    /**
     * Compares against the last reported value rather than the previous connected field, so
     * repeated identical statuses produce a single callback.
     */
    private void dispatchReadyStateIfChanged() {
        if (connected == lastReadyState) {
            return;
        }
        lastReadyState = connected;
        callback.onConnectionStateChanged(connected);
    }

    /**
     * Updates whose task id matches neither current task, such as those from a previous stream,
     * are dropped before any state changes. The order of steps matters: the stale check runs
     * before the holder and sentence map are touched, and publishing runs only after the sentence
     * map holds the new text.
     */
    private void handleUpdate(HOWebSocketProcessResult result) {
        if (result == null) {
            return;
        }
        TaskChannel taskChannel = resolveTaskChannel(result.taskId);
        if (taskChannel == TaskChannel.NONE || shouldIgnoreStaleSentenceUpdate(taskChannel, result)) {
            return;
        }
        // The arrival time decides which channel's sentence is re-merged next.
        ResultHolder resultHolder = new ResultHolder(result, System.currentTimeMillis(), safeText(result.taskId));
        if (taskChannel == TaskChannel.SOURCE) {
            sourceResultHolder = resultHolder;
        } else if (taskChannel == TaskChannel.TARGET) {
            targetResultHolder = resultHolder;
        }

        updateSentenceState(taskChannel, result);
        publishMergedResult();
    }

    /**
     * Re-merges only the sentence of the most recent update, not every sentence. The transcription
     * is taken from the source channel first, because both channels transcribe the same audio.
     * When no supported direction is found, the sentence is either reported as out of range once
     * it has ended or left unpublished.
     */
    private void publishMergedResult() {
        ResultHolder latestHolder = getLatestHolder();
        if (latestHolder == null) {
            return;
        }
        int sentenceId = latestHolder.result.sentenceId;
        SentenceState sourceSentenceState = sourceSentenceMap.get(sentenceId);
        SentenceState targetSentenceState = targetSentenceMap.get(sentenceId);
        String transcriptionText = firstNonEmpty(
                sourceSentenceState == null ? null : sourceSentenceState.transcriptionText,
                targetSentenceState == null ? null : targetSentenceState.transcriptionText);
        SentenceMergePlan sentenceMergePlan = buildSentenceMergePlan(transcriptionText, sentenceId);
        if (!sentenceMergePlan.hasSupportedDirection()) {
            // An UNKNOWN decision publishes nothing; only a definite OUT_OF_RANGE decision on an
            // ended sentence with text reaches the out-of-range path.
            if (!sentenceMergePlan.isUnknownDirection() && shouldPublishOutOfRange(latestHolder.result, transcriptionText)) {
                publishOutOfRangeResult(latestHolder, sentenceId, transcriptionText);
            }
            return;
        }
        // Must run before mergedSentenceMap is read below, because it creates or refreshes this
        // sentence's entry.
        updateMergedSentenceState(sentenceId, sentenceMergePlan, sourceSentenceState, targetSentenceState, latestHolder.result);
        MergedSentenceState mergedSentenceState = mergedSentenceMap.get(sentenceId);
        // The active languages follow the merged state, which keeps a trusted direction once one
        // is found, rather than the plan built from this single update.
        activeSourceLanguage = mergedSentenceState == null ? sentenceMergePlan.getSourceLanguage() : mergedSentenceState.sourceLanguage;
        activeTargetLanguage = mergedSentenceState == null ? sentenceMergePlan.getTargetLanguage() : mergedSentenceState.targetLanguage;
        String mergedTranscriptionText = mergedSentenceState == null ? "" : safeText(mergedSentenceState.transcriptionText);
        String mergedTranslationText = mergedSentenceState == null ? "" : safeText(mergedSentenceState.translationText);
        String sentenceTaskId = mergedSentenceState == null ? latestHolder.result.taskId : mergedSentenceState.taskId;
        String sentenceDataType = mergedSentenceState == null ? latestHolder.result.dataType : mergedSentenceState.dataType;
        boolean sentenceEnd = mergedSentenceState != null && mergedSentenceState.sentenceEnd;
        boolean sentenceIsEnd = mergedSentenceState != null && mergedSentenceState.isEnd;
        boolean sentenceIsStopped = mergedSentenceState != null && mergedSentenceState.isStopped;
        // Audio is resolved before the defer check because a new audio chunk forces a dispatch
        // even when the texts alone would be held back.
        AudioChunk audioChunk = resolveMergedAudioChunk(sentenceMergePlan, latestHolder, mergedSentenceState, sourceSentenceState, targetSentenceState);
        if (audioChunk == null && shouldDeferSentenceDispatch(mergedTranscriptionText, mergedTranslationText, sentenceEnd, sentenceIsEnd, sentenceIsStopped)) {
            return;
        }
        // Fields come from the merged state rather than from the raw update, so consumers see the
        // winning channel's task id and flags.
        HOWebSocketProcessResult mergedResult = new HOWebSocketProcessResult(
                safeText(sentenceTaskId),
                safeText(mergedTranscriptionText),
                mergedTranslationText,
                "",
                safeText(sentenceDataType),
                sentenceId,
                sentenceEnd,
                sentenceIsEnd,
                sentenceIsStopped,
                audioChunk == null ? null : audioChunk.audioData,
                audioChunk == null ? 0 : audioChunk.audioSampleRate,
                audioChunk == null ? "" : audioChunk.audioLanguage
        );
        callback.onMergedResult(mergedResult, activeSourceLanguage, activeTargetLanguage);
    }

    /**
     * Writes the sentence into the merged map with empty languages and translation before
     * notifying, and records its id so that repeated updates for the same sentence stay silent.
     */
    private void publishOutOfRangeResult(ResultHolder latestHolder, int sentenceId, String transcriptionText) {
        HOWebSocketProcessResult latestResult = latestHolder.result;
        if (latestResult == null || outOfRangeSentenceIds.contains(sentenceId) || !shouldPublishOutOfRange(latestResult, transcriptionText)) {
            return;
        }
        updateOutOfRangeSentenceState(sentenceId, transcriptionText, latestResult);
        outOfRangeSentenceIds.add(sentenceId);
        callback.onLanguageOutOfRange(transcriptionText);
    }

    /**
     * Picks the holder with the newer timestamp, with equal timestamps favouring the source
     * channel; while only one channel has reported, that channel's holder is returned.
     */
    private ResultHolder getLatestHolder() {
        if (sourceResultHolder == null) {
            return targetResultHolder;
        }
        if (targetResultHolder == null) {
            return sourceResultHolder;
        }
        return sourceResultHolder.updateAt >= targetResultHolder.updateAt ? sourceResultHolder : targetResultHolder;
    }

    /**
     * Counts finish events per current task id; a duplicate event for the same id counts only once
     * because Set.add returns false. Only when both ids are in the set is the stream closed and
     * onTaskFinished called. The sentence maps are kept, so results stay available until the next
     * start or reset.
     */
    private void handleTaskFinished(String taskId) {
        if (!isCurrentTask(taskId) || !finishedTaskIds.add(taskId) || finishedTaskIds.size() < 2) {
            return;
        }
        streaming = false;
        sourceTaskId = "";
        targetTaskId = "";
        finishedTaskIds.clear();
        callback.onTaskFinished();
    }

    /**
     * Returns the first candidate that is neither null nor empty; strings made only of whitespace
     * count as non-empty here.
     */
    private String firstNonEmpty(String... candidates) {
        if (candidates == null || candidates.length == 0) {
            return "";
        }
        for (String candidate : candidates) {
            if (!isEmpty(candidate)) {
                return candidate;
            }
        }
        return "";
    }

    private String safeText(String text) {
        return text == null ? "" : text;
    }

    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal, while null and an empty string are not.
     */
    private static boolean textEquals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Stores this channel's view of one sentence, with the texts cut down to that sentence by
     * extractSentenceText. Negative sentence ids are not stored. Audio fields change only when the
     * update carries audio, so a text-only update keeps the last chunk, and latestAudioVersion
     * rises by one per chunk for de-duplication in resolveMergedAudioChunk.
     */
    private void updateSentenceState(TaskChannel taskChannel, HOWebSocketProcessResult result) {
        TreeMap<Integer, SentenceState> sentenceMap = taskChannel == TaskChannel.SOURCE ? sourceSentenceMap : targetSentenceMap;
        int sentenceId = result.sentenceId;
        if (sentenceId < 0) {
            return;
        }

        SentenceState sentenceState = sentenceMap.get(sentenceId);
        // Both extractions consult only lower sentence ids, so inserting this sentence before or
        // after them makes no difference to the result.
        String transcriptionText = extractSentenceText(result.transcriptionText, sentenceId, sentenceMap, true);
        String translationText = extractSentenceText(result.translationText, sentenceId, sentenceMap, false);
        if (sentenceState == null) {
            sentenceState = new SentenceState(sentenceId);
            sentenceMap.put(sentenceId, sentenceState);
        }
        sentenceState.taskId = safeText(result.taskId);
        sentenceState.dataType = safeText(result.dataType);
        sentenceState.transcriptionText = safeText(transcriptionText);
        sentenceState.translationText = safeText(translationText);
        sentenceState.sentenceEnd = result.sentenceEnd;
        sentenceState.isEnd = result.isEnd;
        sentenceState.isStopped = result.isStopped;
        if (result.hasAudioData()) {
            sentenceState.latestAudioData = result.audioData;
            sentenceState.latestAudioSampleRate = result.audioSampleRate;
            sentenceState.latestAudioLanguage = safeText(result.audioLanguage);
            sentenceState.latestAudioVersion = sentenceState.latestAudioVersion + 1L;
        }
    }

    /**
     * Rejects a late update for an earlier sentence that would grow that sentence. Example: the
     * channel holds sentences 0 to 2, and an update for sentence 1 arrives whose transcription
     * 'How are you today' extends the stored 'How are you'; it is ignored, as is any such update
     * that carries audio. Updates for the newest or a higher id, for unknown ids, or whose text
     * does not strictly extend the stored text pass through.
     */
    private boolean shouldIgnoreStaleSentenceUpdate(TaskChannel taskChannel, HOWebSocketProcessResult result) {
        TreeMap<Integer, SentenceState> sentenceMap = taskChannel == TaskChannel.SOURCE ? sourceSentenceMap : targetSentenceMap;
        if (result == null || sentenceMap.isEmpty() || result.sentenceId < 0) {
            return false;
        }
        Integer latestSentenceId = sentenceMap.lastKey();
        if (latestSentenceId == null || result.sentenceId >= latestSentenceId) {
            return false;
        }
        SentenceState existingSentenceState = sentenceMap.get(result.sentenceId);
        if (existingSentenceState == null) {
            return false;
        }
        if (result.hasAudioData()) {
            return true;
        }
        return isExpandedCumulativeText(existingSentenceState.transcriptionText, result.transcriptionText)
                || isExpandedCumulativeText(existingSentenceState.translationText, result.translationText);
    }

    /**
     * True only when the trimmed incoming text is strictly longer than the trimmed existing text
     * and begins with it, e.g. 'Hi' followed by 'Hi there'; equal texts or an empty side give
     * false.
     */
    private boolean isExpandedCumulativeText(String existingText, String incomingText) {
        String safeExisting = safeText(existingText).trim();
        String safeIncoming = safeText(incomingText).trim();
        if (isEmpty(safeExisting) || isEmpty(safeIncoming) || safeIncoming.length() <= safeExisting.length()) {
            return false;
        }
        return safeIncoming.startsWith(safeExisting);
    }

    /**
     * Turns text that may be cumulative across sentences into the part that belongs to this
     * sentence. The stored texts of all lower sentence ids are joined in id order, and if the
     * incoming text starts with that join, the prefix is removed. Example: sentence 0 stored
     * 'Hello. ' and sentence 1 receives 'Hello. How are you?', which gives 'How are you?'. If the
     * prefix does not match exactly, the whole text is kept.
     */
    private String extractSentenceText(String cumulativeText, int sentenceId, TreeMap<Integer, SentenceState> sentenceMap, boolean useTranscriptionText) {
        String safeCumulative = safeText(cumulativeText);
        if (safeCumulative.isEmpty()) {
            return "";
        }
        StringBuilder previousTextBuilder = new StringBuilder();
        for (SentenceState sentenceState : sentenceMap.values()) {
            // TreeMap iterates in ascending id order, so the first id at or above this one ends
            // the scan.
            if (sentenceState == null || sentenceState.sentenceId >= sentenceId) {
                break;
            }
            previousTextBuilder.append(useTranscriptionText ? sentenceState.transcriptionText : sentenceState.translationText);
        }
        String previousCumulativeText = previousTextBuilder.toString();
        if (!previousCumulativeText.isEmpty() && safeCumulative.startsWith(previousCumulativeText)) {
            return safeCumulative.substring(previousCumulativeText.length());
        }
        return safeCumulative;
    }

    /**
     * Recomputes the merged view of one sentence from both channel states. The direction comes
     * from the plan when that is trusted, otherwise from the language detected in the translation,
     * otherwise from the winning channel: a source-channel win means the translation is in the
     * selected source language, so the speech is taken to be in the selected target language.
     */
    private void updateMergedSentenceState(int sentenceId,
                                           SentenceMergePlan sentenceMergePlan,
                                           SentenceState sourceSentenceState,
                                           SentenceState targetSentenceState,
                                           HOWebSocketProcessResult latestResult) {
        MergedSentenceState mergedSentenceState = mergedSentenceMap.get(sentenceId);
        if (mergedSentenceState == null) {
            mergedSentenceState = new MergedSentenceState(sentenceId);
            mergedSentenceMap.put(sentenceId, mergedSentenceState);
        }
        // Including the previous merged transcription means a shorter partial from a later update
        // cannot replace a longer one, so the transcription never shrinks.
        String mergedTranscriptionText = chooseMoreCompleteText(
                sourceSentenceState == null ? null : sourceSentenceState.transcriptionText,
                targetSentenceState == null ? null : targetSentenceState.transcriptionText,
                mergedSentenceState.transcriptionText);
        TaskChannel winningTaskChannel = resolveWinningTaskChannel(sentenceMergePlan, mergedTranscriptionText, sourceSentenceState, targetSentenceState, mergedSentenceState);
        SentenceState winningSentenceState = winningTaskChannel == TaskChannel.SOURCE ? sourceSentenceState : targetSentenceState;
        String mergedTranslationText = resolveSentenceTranslationText(
                sentenceMergePlan,
                sourceSentenceState,
                targetSentenceState,
                mergedSentenceState,
                mergedTranscriptionText
        );
        mergedSentenceState.selectedTaskChannel = winningTaskChannel;
        mergedSentenceState.transcriptionText = safeText(mergedTranscriptionText);
        mergedSentenceState.translationText = safeText(mergedTranslationText);
        // directionTrusted is set here so that later updates of this sentence can reuse the
        // direction through resolveStableDirection.
        if (sentenceMergePlan != null && sentenceMergePlan.isDirectionTrusted()) {
            mergedSentenceState.sourceLanguage = TranslationLanguageHelper.normalizeLanguage(sentenceMergePlan.getSourceLanguage());
            mergedSentenceState.targetLanguage = TranslationLanguageHelper.normalizeLanguage(sentenceMergePlan.getTargetLanguage());
            mergedSentenceState.directionTrusted = true;
        } else {
            TranslationLanguageHelper.TranslationDirection translationDirection = resolveDirectionByTranslationText(mergedTranslationText);
            if (translationDirection != null) {
                mergedSentenceState.sourceLanguage = TranslationLanguageHelper.normalizeLanguage(translationDirection.getSourceLanguage());
                mergedSentenceState.targetLanguage = TranslationLanguageHelper.normalizeLanguage(translationDirection.getTargetLanguage());
                mergedSentenceState.directionTrusted = true;
            } else if (winningTaskChannel == TaskChannel.SOURCE) {
                mergedSentenceState.sourceLanguage = TranslationLanguageHelper.normalizeLanguage(selectedTargetLanguage);
                mergedSentenceState.targetLanguage = TranslationLanguageHelper.normalizeLanguage(selectedSourceLanguage);
                mergedSentenceState.directionTrusted = false;
            } else {
                mergedSentenceState.sourceLanguage = TranslationLanguageHelper.normalizeLanguage(selectedSourceLanguage);
                mergedSentenceState.targetLanguage = TranslationLanguageHelper.normalizeLanguage(selectedTargetLanguage);
                mergedSentenceState.directionTrusted = false;
            }
        }
        mergedSentenceState.taskId = safeText(winningSentenceState == null ? latestResult.taskId : winningSentenceState.taskId);
        mergedSentenceState.dataType = safeText(winningSentenceState == null ? latestResult.dataType : winningSentenceState.dataType);
        // Flags follow the winning channel, except on mixed-direction sentences, which count as
        // ended only when both channels say so.
        mergedSentenceState.sentenceEnd = resolveSentenceFinished(sentenceMergePlan, sourceSentenceState, targetSentenceState, winningTaskChannel);
        mergedSentenceState.isEnd = resolveSentenceTerminal(sentenceMergePlan, sourceSentenceState, targetSentenceState, true, winningTaskChannel);
        mergedSentenceState.isStopped = resolveSentenceTerminal(sentenceMergePlan, sourceSentenceState, targetSentenceState, false, winningTaskChannel);
    }

    /**
     * Chooses the translation to show for one sentence. With no plan, the previous text is kept. A
     * mixed-direction sentence is assembled segment by segment from both channels; otherwise the
     * winning channel's translation is used. In both cases stabilizeMergedText decides whether the
     * new text replaces what was shown before, so a partial result does not overwrite a better
     * earlier one.
     */
    private String resolveSentenceTranslationText(SentenceMergePlan sentenceMergePlan,
                                                  SentenceState sourceSentenceState,
                                                  SentenceState targetSentenceState,
                                                  MergedSentenceState mergedSentenceState,
                                                  String originalText) {
        if (sentenceMergePlan == null) {
            return mergedSentenceState == null ? "" : safeText(mergedSentenceState.translationText);
        }
        String existingText = mergedSentenceState == null ? "" : safeText(mergedSentenceState.translationText);
        String sourceTranslationText = sourceSentenceState == null ? "" : safeText(sourceSentenceState.translationText);
        String targetTranslationText = targetSentenceState == null ? "" : safeText(targetSentenceState.translationText);
        if (sentenceMergePlan.isMixedDirection()) {
            String resolvedTranslationText = buildMixedDirectionTranslationText(
                    sentenceMergePlan,
                    sourceTranslationText,
                    targetTranslationText,
                    existingText
            );
            TaskChannel winningTaskChannel = resolveWinningTaskChannel(
                    sentenceMergePlan,
                    originalText,
                    sourceSentenceState,
                    targetSentenceState,
                    mergedSentenceState
            );
            return stabilizeMergedText(
                    existingText,
                    resolvedTranslationText,
                    resolveSentenceFinished(sentenceMergePlan, sourceSentenceState, targetSentenceState, winningTaskChannel),
                    originalText,
                    preferredSentenceHasAudio(winningTaskChannel, sourceSentenceState, targetSentenceState),
                    sentenceMergePlan.getTargetLanguage()
            );
        }
        TaskChannel winningTaskChannel = resolveWinningTaskChannel(sentenceMergePlan, originalText, sourceSentenceState, targetSentenceState, mergedSentenceState);
        // The expected language rewards a candidate detected in that language and penalises one
        // that repeats the spoken language.
        String expectedTargetLanguage = resolveMergedTargetLanguage(sentenceMergePlan, mergedSentenceState, winningTaskChannel);
        String candidateText = winningTaskChannel == TaskChannel.SOURCE ? sourceTranslationText : targetTranslationText;
        return stabilizeMergedText(
                existingText,
                candidateText,
                resolveSentenceFinished(sentenceMergePlan, sourceSentenceState, targetSentenceState, winningTaskChannel),
                originalText,
                preferredSentenceHasAudio(winningTaskChannel, sourceSentenceState, targetSentenceState),
                expectedTargetLanguage
        );
    }

    /**
     * Builds the translation of a sentence whose segments were spoken in different languages. Each
     * channel's translation is split at the same punctuation and paired with the transcription
     * segments by position. For each position, the best of the two channel segments, the
     * previously shown segment and the transcription segment itself is chosen, and the pieces are
     * joined with overlap removal. Without transcription segments, the longest whole text is used.
     */
    private String buildMixedDirectionTranslationText(SentenceMergePlan sentenceMergePlan,
                                                      String sourceTranslationText,
                                                      String targetTranslationText,
                                                      String existingText) {
        List<String> segments = sentenceMergePlan.segments;
        if (segments.isEmpty()) {
            return chooseMoreCompleteText(existingText, sourceTranslationText, targetTranslationText);
        }
        List<String> sourceSegments = splitSentenceSegments(sourceTranslationText);
        List<String> targetSegments = splitSentenceSegments(targetTranslationText);
        List<String> existingSegments = splitSentenceSegments(existingText);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            String originalSegment = segments.get(i);
            TranslationLanguageHelper.TranslationDirection segmentDirection = sentenceMergePlan.segmentDirections.get(i);
            String preferredCandidate = resolveSegmentTranslation(i, segmentDirection, sourceSegments, targetSegments);
            String fallbackCandidate = resolveSegmentTranslation(i, reverseDirection(segmentDirection), sourceSegments, targetSegments);
            String existingCandidate = getSegment(existingSegments, i);
            String stableSegment = selectBestSegment(originalSegment, preferredCandidate, fallbackCandidate, existingCandidate);
            appendTextAvoidingOverlap(builder, stableSegment);
        }
        return builder.toString();
    }

    /**
     * Returns the longer of the two channels' segments at this index. The direction only settles
     * ties in length: the channel whose output language is the segment's target is listed first,
     * and chooseMoreCompleteText keeps the first on a tie. Example: 'Hola.' against 'Hello.'
     * yields 'Hello.' whatever the direction is.
     */
    private String resolveSegmentTranslation(int index,
                                             TranslationLanguageHelper.TranslationDirection direction,
                                             List<String> sourceSegments,
                                             List<String> targetSegments) {
        if (direction == null) {
            return chooseMoreCompleteText(getSegment(sourceSegments, index), getSegment(targetSegments, index));
        }
        boolean useSourceSegment = textEquals(
                TranslationLanguageHelper.normalizeLanguage(direction.getTargetLanguage()),
                TranslationLanguageHelper.normalizeLanguage(selectedSourceLanguage)
        );
        return chooseMoreCompleteText(
                useSourceSegment ? getSegment(sourceSegments, index) : getSegment(targetSegments, index),
                useSourceSegment ? getSegment(targetSegments, index) : getSegment(sourceSegments, index)
        );
    }

    /**
     * Swaps source and target but keeps the detected language, which gives the other channel's
     * preference for the fallback candidate.
     */
    private TranslationLanguageHelper.TranslationDirection reverseDirection(TranslationLanguageHelper.TranslationDirection direction) {
        if (direction == null) {
            return null;
        }
        return new TranslationLanguageHelper.TranslationDirection(
                direction.getTargetLanguage(),
                direction.getSourceLanguage(),
                direction.getDetectedLanguage()
        );
    }

    /**
     * A null plan counts as unfinished; a NONE winning channel reaches the target state through
     * the final return.
     */
    private boolean resolveSentenceFinished(SentenceMergePlan sentenceMergePlan,
                                            SentenceState sourceSentenceState,
                                            SentenceState targetSentenceState,
                                            TaskChannel winningTaskChannel) {
        if (sentenceMergePlan == null) {
            return false;
        }
        if (sentenceMergePlan.isMixedDirection()) {
            return isSentenceFinished(sourceSentenceState) && isSentenceFinished(targetSentenceState);
        }
        if (winningTaskChannel == TaskChannel.SOURCE) {
            return isSentenceFinished(sourceSentenceState);
        }
        return isSentenceFinished(targetSentenceState);
    }

    /**
     * endField selects isEnd when true and isStopped when false; otherwise the rules match
     * resolveSentenceFinished.
     */
    private boolean resolveSentenceTerminal(SentenceMergePlan sentenceMergePlan,
                                            SentenceState sourceSentenceState,
                                            SentenceState targetSentenceState,
                                            boolean endField,
                                            TaskChannel winningTaskChannel) {
        if (sentenceMergePlan == null) {
            return false;
        }
        if (sentenceMergePlan.isMixedDirection()) {
            return isSentenceTerminal(sourceSentenceState, endField) && isSentenceTerminal(targetSentenceState, endField);
        }
        if (winningTaskChannel == TaskChannel.SOURCE) {
            return isSentenceTerminal(sourceSentenceState, endField);
        }
        return isSentenceTerminal(targetSentenceState, endField);
    }

    /**
     * Overwrites the merged entry with the raw transcription and empty languages and translation,
     * taking the flags straight from the latest update rather than from either channel's stored
     * state.
     */
    private void updateOutOfRangeSentenceState(int sentenceId,
                                               String transcriptionText,
                                               HOWebSocketProcessResult latestResult) {
        MergedSentenceState mergedSentenceState = mergedSentenceMap.get(sentenceId);
        if (mergedSentenceState == null) {
            mergedSentenceState = new MergedSentenceState(sentenceId);
            mergedSentenceMap.put(sentenceId, mergedSentenceState);
        }
        mergedSentenceState.sourceLanguage = "";
        mergedSentenceState.targetLanguage = "";
        mergedSentenceState.transcriptionText = safeText(transcriptionText);
        mergedSentenceState.translationText = "";
        mergedSentenceState.taskId = safeText(latestResult.taskId);
        mergedSentenceState.dataType = safeText(latestResult.dataType);
        mergedSentenceState.sentenceEnd = latestResult.sentenceEnd;
        mergedSentenceState.isEnd = latestResult.isEnd;
        mergedSentenceState.isStopped = latestResult.isStopped;
    }

    /**
     * isStopped alone does not qualify: the sentence must have ended or the stream must be
     * finished, and blank transcriptions never qualify.
     */
    private boolean shouldPublishOutOfRange(HOWebSocketProcessResult latestResult, String transcriptionText) {
        return latestResult != null
                && !isEmpty(safeText(transcriptionText).trim())
                && (latestResult.sentenceEnd || latestResult.isEnd);
    }

    private String buildMergedTranscriptionText() {
        StringBuilder builder = new StringBuilder();
        for (MergedSentenceState mergedSentenceState : mergedSentenceMap.values()) {
            if (mergedSentenceState == null) {
                continue;
            }
            appendTextAvoidingOverlap(builder, mergedSentenceState.transcriptionText);
        }
        return builder.toString();
    }

    private String buildMergedTranslationText() {
        StringBuilder builder = new StringBuilder();
        MergedSentenceState previousMergedSentenceState = null;
        for (MergedSentenceState mergedSentenceState : mergedSentenceMap.values()) {
            if (mergedSentenceState == null) {
                continue;
            }
            trimCarriedSourceFragment(builder, previousMergedSentenceState, mergedSentenceState);
            appendTextAvoidingOverlap(builder, mergedSentenceState.translationText);
            previousMergedSentenceState = mergedSentenceState;
        }
        return builder.toString();
    }

    /**
     * Appends text to a running join while skipping repeated material. A text whose trimmed form
     * already ends the builder is dropped; otherwise trailing whitespace is removed from the
     * builder and only the part of the text past the longest overlap is appended. Example: builder
     * 'Hello wor' and text 'world' overlap on 'wor', giving 'Hello world'. The first text is
     * appended untrimmed.
     */
    private void appendTextAvoidingOverlap(StringBuilder builder, String text) {
        String safeText = safeText(text);
        if (isEmpty(safeText)) {
            return;
        }
        if (builder.length() == 0) {
            builder.append(safeText);
            return;
        }
        String existingText = trimTrailingWhitespace(builder.toString());
        String trimmedSafeText = safeText.trim();
        if (!isEmpty(trimmedSafeText) && existingText.endsWith(trimmedSafeText)) {
            return;
        }
        int overlapLength = findTailOverlapLength(existingText, safeText);
        builder.setLength(existingText.length());
        builder.append(safeText.substring(overlapLength));
    }

    private void trimCarriedSourceFragment(StringBuilder builder,
                                           MergedSentenceState previousMergedSentenceState,
                                           MergedSentenceState currentMergedSentenceState) {
        if (builder.length() == 0 || previousMergedSentenceState == null || currentMergedSentenceState == null) {
            return;
        }
        String carriedSourceText = safeText(currentMergedSentenceState.transcriptionText).trim();
        String translatedText = safeText(currentMergedSentenceState.translationText).trim();
        if (isEmpty(carriedSourceText)
                || isEmpty(translatedText)
                || textEquals(carriedSourceText, translatedText)
                || !TranslationLanguageHelper.isSameLanguage(previousMergedSentenceState.targetLanguage, currentMergedSentenceState.sourceLanguage)) {
            return;
        }
        String existingText = trimTrailingWhitespace(builder.toString());
        if (!existingText.endsWith(carriedSourceText)) {
            return;
        }
        builder.setLength(existingText.length() - carriedSourceText.length());
    }

    /**
     * Searches from the longest possible overlap downwards, so the largest match wins; returns 0
     * when there is no overlap or either side is empty. Each length builds a substring, so the
     * cost grows with the square of the shorter length.
     */
    private int findTailOverlapLength(String existingText, String incomingText) {
        if (isEmpty(existingText) || isEmpty(incomingText)) {
            return 0;
        }
        int maxLength = Math.min(existingText.length(), incomingText.length());
        for (int length = maxLength; length > 0; length--) {
            if (existingText.endsWith(incomingText.substring(0, length))) {
                return length;
            }
        }
        return 0;
    }

    /**
     * Uses Character.isWhitespace, so tabs and line breaks are removed as well; leading whitespace
     * is kept.
     */
    private String trimTrailingWhitespace(String text) {
        if (isEmpty(text)) {
            return "";
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Decides the translation direction of one sentence from its transcription. Each segment is
     * probed; the first segment that resolves fixes the primary direction, and any later segment
     * with a different source or target marks the sentence as mixed. If no segment resolves, the
     * fallbacks in order are the whole text, the trusted direction stored for this sentence, and
     * finally the selected pair. Only the first three of these set directionTrusted.
     */
    private SentenceMergePlan buildSentenceMergePlan(String transcriptionText, int sentenceId) {
        List<String> segments = splitSentenceSegments(transcriptionText);
        // Reached for text made only of whitespace, which splits into no segments; the raw text
        // then stands as a single segment.
        if (segments.isEmpty() && !isEmpty(transcriptionText)) {
            segments.add(transcriptionText);
        }
        List<TranslationLanguageHelper.TranslationDirection> segmentDirections = new ArrayList<>();
        DirectionDecision directionDecision = DirectionDecision.UNKNOWN;
        boolean mixedDirection = false;
        TranslationLanguageHelper.TranslationDirection primaryDirection = null;
        boolean directionTrusted = false;
        for (String segment : segments) {
            DirectionProbe probe = probeDirection(segment);
            segmentDirections.add(probe.direction);
            if (probe.direction == null) {
                // An out-of-range segment sets OUT_OF_RANGE only before any direction is found; a
                // segment that resolves later overrides it to SUPPORTED, and a direction found
                // earlier is never downgraded.
                if (probe.outOfRange && primaryDirection == null) {
                    directionDecision = DirectionDecision.OUT_OF_RANGE;
                }
                continue;
            }
            if (primaryDirection == null) {
                primaryDirection = probe.direction;
                directionDecision = DirectionDecision.SUPPORTED;
                directionTrusted = true;
                continue;
            }
            if (!TranslationLanguageHelper.isSameLanguage(primaryDirection.getSourceLanguage(), probe.direction.getSourceLanguage())
                    || !TranslationLanguageHelper.isSameLanguage(primaryDirection.getTargetLanguage(), probe.direction.getTargetLanguage())) {
                mixedDirection = true;
            }
        }
        if (primaryDirection == null && !isEmpty(transcriptionText)) {
            DirectionProbe wholeTextProbe = probeDirection(transcriptionText);
            if (wholeTextProbe.direction != null) {
                primaryDirection = wholeTextProbe.direction;
                directionDecision = DirectionDecision.SUPPORTED;
                if (segmentDirections.isEmpty()) {
                    segmentDirections.add(wholeTextProbe.direction);
                    segments.add(transcriptionText);
                }
                directionTrusted = true;
            } else if (wholeTextProbe.outOfRange) {
                directionDecision = DirectionDecision.OUT_OF_RANGE;
            }
        }
        if (primaryDirection == null) {
            TranslationLanguageHelper.TranslationDirection stableDirection = resolveStableDirection(sentenceId);
            if (stableDirection != null) {
                primaryDirection = stableDirection;
                directionDecision = DirectionDecision.SUPPORTED;
                directionTrusted = true;
                if (segmentDirections.isEmpty() && !isEmpty(transcriptionText)) {
                    segmentDirections.add(stableDirection);
                    segments.add(transcriptionText);
                }
            }
        }
        // With a valid selected pair and non-empty text, this last fallback turns an UNKNOWN or
        // OUT_OF_RANGE decision into SUPPORTED while leaving directionTrusted false.
        if (primaryDirection == null && !isEmpty(transcriptionText) && TranslationLanguageHelper.isValidManualLanguagePair(selectedSourceLanguage, selectedTargetLanguage)) {
            primaryDirection = new TranslationLanguageHelper.TranslationDirection(
                    selectedSourceLanguage,
                    selectedTargetLanguage,
                    TranslationLanguageHelper.normalizeLanguage(selectedSourceLanguage)
            );
            directionDecision = DirectionDecision.SUPPORTED;
            if (segmentDirections.isEmpty()) {
                segmentDirections.add(primaryDirection);
                segments.add(transcriptionText);
            }
        }
        return new SentenceMergePlan(segments, segmentDirections, primaryDirection, mixedDirection, directionTrusted, TranslationLanguageHelper.normalizeLanguage(selectedSourceLanguage), directionDecision);
    }

    /**
     * Reuses the direction stored for this sentence only if it was marked trusted and still forms
     * a valid pair, so an earlier confident decision survives later updates whose text is
     * ambiguous.
     */
    private TranslationLanguageHelper.TranslationDirection resolveStableDirection(int sentenceId) {
        MergedSentenceState mergedSentenceState = mergedSentenceMap.get(sentenceId);
        if (mergedSentenceState == null
                || !mergedSentenceState.directionTrusted
                || !TranslationLanguageHelper.isValidManualLanguagePair(mergedSentenceState.sourceLanguage, mergedSentenceState.targetLanguage)) {
            return null;
        }
        return new TranslationLanguageHelper.TranslationDirection(
                mergedSentenceState.sourceLanguage,
                mergedSentenceState.targetLanguage,
                TranslationLanguageHelper.normalizeLanguage(mergedSentenceState.sourceLanguage)
        );
    }

    /**
     * Three outcomes: a direction from TranslationLanguageHelper; no direction while
     * LanguageDetector names a language, which counts as out of range; or no direction and no
     * usable detection, which counts as unknown.
     */
    private DirectionProbe probeDirection(String text) {
        TranslationLanguageHelper.TranslationDirection direction = TranslationLanguageHelper.resolveDirectionByText(text, selectedSourceLanguage, selectedTargetLanguage);
        String detectedLanguage = TranslationLanguageHelper.normalizeLanguage(LanguageDetector.detect(text));
        if (direction != null) {
            return new DirectionProbe(direction, false, false);
        }
        if (!isEmpty(detectedLanguage) && !textEquals("unknown", detectedLanguage)) {
            return new DirectionProbe(null, false, true);
        }
        return new DirectionProbe(null, true, false);
    }

    private boolean shouldDeferSentenceDispatch(String transcriptionText, HOWebSocketProcessResult latestResult) {
        if (latestResult != null && latestResult.hasAudioData()) {
            return false;
        }
        return shouldDeferSentenceDispatch(
                transcriptionText,
                latestResult == null ? "" : latestResult.translationText,
                latestResult != null && latestResult.sentenceEnd,
                latestResult != null && latestResult.isEnd,
                latestResult != null && latestResult.isStopped
        );
    }

    /**
     * Holds back a sentence that has nothing to show, and a sentence that has only a translation
     * until it has ended or stopped; any non-blank transcription is dispatched at once.
     * publishMergedResult bypasses this check whenever a new audio chunk is available.
     */
    private boolean shouldDeferSentenceDispatch(String transcriptionText,
                                                String translationText,
                                                boolean sentenceEnd,
                                                boolean isEnd,
                                                boolean isStopped) {
        String safeTranscriptionText = safeText(transcriptionText).trim();
        String safeTranslationText = safeText(translationText).trim();
        if (isEmpty(safeTranscriptionText) && isEmpty(safeTranslationText)) {
            return true;
        }
        if (!isEmpty(safeTranscriptionText)) {
            return false;
        }
        return !sentenceEnd && !isEnd && !isStopped;
    }

    /**
     * Returns the winning channel's latest audio chunk only if it has not yet been dispatched for
     * this sentence, recording the task id and version it sends. Example: after version 3 is
     * dispatched, a text-only update still sees version 3 and gets null, while the next chunk
     * raises the version to 4 and is sent. Mixed-direction sentences carry no audio, and a NONE
     * selected channel reads the target state.
     */
    private AudioChunk resolveMergedAudioChunk(SentenceMergePlan sentenceMergePlan,
                                               ResultHolder latestHolder,
                                               MergedSentenceState mergedSentenceState,
                                               SentenceState sourceSentenceState,
                                               SentenceState targetSentenceState) {
        if (sentenceMergePlan == null || latestHolder == null || latestHolder.result == null) {
            return null;
        }
        if (sentenceMergePlan.isMixedDirection()) {
            return null;
        }
        TaskChannel winningTaskChannel = mergedSentenceState == null ? TaskChannel.NONE : mergedSentenceState.selectedTaskChannel;
        SentenceState winningSentenceState = winningTaskChannel == TaskChannel.SOURCE ? sourceSentenceState : targetSentenceState;
        if (winningSentenceState == null || winningSentenceState.latestAudioData == null || winningSentenceState.latestAudioData.length == 0) {
            return null;
        }
        if (mergedSentenceState != null
                && textEquals(mergedSentenceState.lastDispatchedAudioTaskId, winningSentenceState.taskId)
                && mergedSentenceState.lastDispatchedAudioVersion == winningSentenceState.latestAudioVersion) {
            return null;
        }
        if (mergedSentenceState != null) {
            mergedSentenceState.lastDispatchedAudioTaskId = winningSentenceState.taskId;
            mergedSentenceState.lastDispatchedAudioVersion = winningSentenceState.latestAudioVersion;
        }
        return new AudioChunk(winningSentenceState.latestAudioData, winningSentenceState.latestAudioSampleRate, winningSentenceState.latestAudioLanguage);
    }

    /**
     * Splits after each boundary character, keeping that character with its segment, trimming each
     * segment and dropping blank ones. Example: 'Hi, there. Ok' gives 'Hi,', 'there.' and 'Ok'.
     * Commas count as boundaries, so clauses become separate segments. A new mutable list is
     * returned each time, and buildSentenceMergePlan appends to it.
     */
    private List<String> splitSentenceSegments(String text) {
        ArrayList<String> segments = new ArrayList<>();
        String safeText = safeText(text);
        if (isEmpty(safeText)) {
            return segments;
        }
        StringBuilder currentSegment = new StringBuilder();
        for (int i = 0; i < safeText.length(); i++) {
            char value = safeText.charAt(i);
            currentSegment.append(value);
            if (isSentenceBoundary(value)) {
                addSegment(segments, currentSegment);
            }
        }
        addSegment(segments, currentSegment);
        return segments;
    }

    /**
     * Clears the builder even when the trimmed segment is blank and discarded.
     */
    private void addSegment(List<String> segments, StringBuilder currentSegment) {
        if (currentSegment == null || currentSegment.length() == 0) {
            return;
        }
        String segment = currentSegment.toString().trim();
        if (!segment.isEmpty()) {
            segments.add(segment);
        }
        currentSegment.setLength(0);
    }

    private boolean isSentenceFinished(SentenceState sentenceState) {
        return sentenceState != null && sentenceState.sentenceEnd;
    }

    private boolean isSentenceTerminal(SentenceState sentenceState, boolean useEndField) {
        if (sentenceState == null) {
            return false;
        }
        return useEndField ? sentenceState.isEnd : sentenceState.isStopped;
    }

    /**
     * Returns the longest trimmed candidate, keeping the earlier one on equal length; null
     * elements count as empty. Example: 'ab', 'abc' and 'xyz' give 'abc'.
     */
    private String chooseMoreCompleteText(String... candidates) {
        String selectedText = "";
        if (candidates == null) {
            return "";
        }
        for (String candidate : candidates) {
            String safeCandidate = safeText(candidate).trim();
            if (safeCandidate.length() > selectedText.length()) {
                selectedText = safeCandidate;
            }
        }
        return selectedText;
    }

    /**
     * Decides whether a new translation replaces the one already shown. A finished sentence takes
     * the candidate unless it is blank. Otherwise a blank side loses and two non-blank texts are
     * scored; the existing text is scored against itself with audio ignored, so it never earns the
     * length or audio bonus. On equal scores, the existing text is kept when the candidate is
     * shorter and one contains the other, e.g. existing 'Hello world' over candidate 'Hello'; any
     * other tie goes to the candidate.
     */
    private String stabilizeMergedText(String existingText,
                                       String candidateText,
                                       boolean finished,
                                       String originalText,
                                       boolean audioDataExpected,
                                       String targetLanguage) {
        String safeExistingText = safeText(existingText).trim();
        String safeCandidateText = safeText(candidateText).trim();
        if (finished) {
            return isEmpty(safeCandidateText) ? safeExistingText : safeCandidateText;
        }
        if (isEmpty(safeCandidateText)) {
            return safeExistingText;
        }
        if (isEmpty(safeExistingText)) {
            return safeCandidateText;
        }
        int candidateScore = scoreTranslationCandidate(originalText, safeCandidateText, safeExistingText, finished, audioDataExpected, targetLanguage);
        int existingScore = scoreTranslationCandidate(originalText, safeExistingText, safeExistingText, finished, false, targetLanguage);
        if (candidateScore > existingScore) {
            return safeCandidateText;
        }
        if (existingScore > candidateScore) {
            return safeExistingText;
        }
        if (safeCandidateText.length() < safeExistingText.length()
                && (safeExistingText.contains(safeCandidateText) || safeCandidateText.contains(safeExistingText))
                && safeExistingText.length() >= safeCandidateText.length()) {
            return safeExistingText;
        }
        return safeCandidateText;
    }

    /**
     * Out-of-range indexes and a null list give an empty string, which lets segment lists of
     * different lengths be paired by position.
     */
    private String getSegment(List<String> segments, int index) {
        if (segments == null || index < 0 || index >= segments.size()) {
            return "";
        }
        return safeText(segments.get(index));
    }

    /**
     * Scores four texts and returns the best, keeping the first on an equal score unless a later
     * one is longer. The transcription segment is included so that an untranslated segment can
     * still be shown, but scoring penalises text equal to the original, so it wins only when the
     * others are blank or score worse. If every text is blank, the trimmed transcription is
     * returned.
     */
    private String selectBestSegment(String transcriptionText,
                                     String candidateText,
                                     String oppositeCandidateText,
                                     String existingText) {
        String bestSegment = "";
        int bestScore = Integer.MIN_VALUE;
        String[] candidates = new String[]{
                candidateText,
                oppositeCandidateText,
                existingText,
                transcriptionText
        };
        for (String candidate : candidates) {
            int score = scoreTranslatedText(transcriptionText, candidate, existingText, false, false);
            if (score > bestScore) {
                bestSegment = safeText(candidate).trim();
                bestScore = score;
                continue;
            }
            if (score == bestScore && safeText(candidate).trim().length() > bestSegment.length()) {
                bestSegment = safeText(candidate).trim();
            }
        }
        return isEmpty(bestSegment) ? safeText(transcriptionText).trim() : bestSegment;
    }

    /**
     * Gives a heuristic score to a candidate translation, with blank text scoring
     * Integer.MIN_VALUE. Text equal to the original loses 6, and text where either starts with the
     * other loses 4; any text not equal to the original gains 3. A length of at least a third of
     * the original, with a minimum of 2, gains 2; being longer than the existing text, being
     * finished and having audio each gain 1. Example: original 'Bonjour tout le monde' (21 chars)
     * and candidate 'Hello everyone' (14) with no existing text give 3 + 2 + 1 = 6, while the
     * original itself scores -6 + 2 + 1 = -3.
     */
    private int scoreTranslatedText(String originalText,
                                    String candidateText,
                                    String existingText,
                                    boolean finished,
                                    boolean audioDataExpected) {
        String safeOriginalText = safeText(originalText).trim();
        String safeCandidateText = safeText(candidateText).trim();
        String safeExistingText = safeText(existingText).trim();
        if (isEmpty(safeCandidateText)) {
            return Integer.MIN_VALUE;
        }
        int score = 0;
        if (textEquals(safeOriginalText, safeCandidateText)) {
            score -= 6;
        } else if (!isEmpty(safeOriginalText) && (safeCandidateText.startsWith(safeOriginalText) || safeOriginalText.startsWith(safeCandidateText))) {
            score -= 4;
        }
        if (!textEquals(safeOriginalText, safeCandidateText)) {
            score += 3;
        }
        if (safeCandidateText.length() >= Math.max(2, safeOriginalText.length() / 3)) {
            score += 2;
        }
        if (safeCandidateText.length() > safeExistingText.length()) {
            score += 1;
        }
        if (finished) {
            score += 1;
        }
        if (audioDataExpected) {
            score += 1;
        }
        return score;
    }

    /**
     * Maps an update to a channel by exact task id; empty ids and ids from earlier streams give
     * NONE.
     */
    private TaskChannel resolveTaskChannel(String taskId) {
        if (isEmpty(taskId)) {
            return TaskChannel.NONE;
        }
        if (textEquals(sourceTaskId, taskId)) {
            return TaskChannel.SOURCE;
        }
        if (textEquals(targetTaskId, taskId)) {
            return TaskChannel.TARGET;
        }
        return TaskChannel.NONE;
    }

    private TaskChannel resolveTaskChannel(SentenceState sentenceState) {
        if (sentenceState == null) {
            return TaskChannel.NONE;
        }
        return resolveTaskChannel(sentenceState.taskId);
    }

    /**
     * Chooses which channel's translation a sentence follows. Mixed-direction sentences follow the
     * plan's primary direction. Otherwise both translations are scored against the transcription
     * and the expected target language. The previously chosen channel, and after it the
     * direction-preferred one, is kept while it stays within 2 points of the other, which stops
     * the choice from flipping on small changes. Example: a previous SOURCE choice with scores 5
     * and 7 stays SOURCE, while with 5 and 8 it moves on. Final ties go to TARGET.
     */
    private TaskChannel resolveWinningTaskChannel(SentenceMergePlan sentenceMergePlan,
                                                  String transcriptionText,
                                                  SentenceState sourceSentenceState,
                                                  SentenceState targetSentenceState,
                                                  MergedSentenceState mergedSentenceState) {
        if (sentenceMergePlan != null && sentenceMergePlan.isMixedDirection()) {
            if (sentenceMergePlan.shouldUseSourceSentence()) {
                return TaskChannel.SOURCE;
            }
            return TaskChannel.TARGET;
        }
        String existingText = mergedSentenceState == null ? "" : safeText(mergedSentenceState.translationText);
        TaskChannel directionPreferredChannel = resolveDirectionPreferredTaskChannel(sentenceMergePlan);
        String expectedTargetLanguage = resolveMergedTargetLanguage(sentenceMergePlan, mergedSentenceState, TaskChannel.NONE);
        int sourceScore = scoreTranslationCandidate(
                transcriptionText,
                sourceSentenceState == null ? "" : sourceSentenceState.translationText,
                existingText,
                sourceSentenceState != null && sourceSentenceState.sentenceEnd,
                sourceSentenceState != null && sourceSentenceState.latestAudioData != null && sourceSentenceState.latestAudioData.length > 0,
                expectedTargetLanguage
        );
        int targetScore = scoreTranslationCandidate(
                transcriptionText,
                targetSentenceState == null ? "" : targetSentenceState.translationText,
                existingText,
                targetSentenceState != null && targetSentenceState.sentenceEnd,
                targetSentenceState != null && targetSentenceState.latestAudioData != null && targetSentenceState.latestAudioData.length > 0,
                expectedTargetLanguage
        );
        // When the other score is Integer.MIN_VALUE, subtracting 2 wraps to a large positive
        // number, so these margin tests fail and the later checks decide.
        TaskChannel existingChannel = mergedSentenceState == null ? TaskChannel.NONE : mergedSentenceState.selectedTaskChannel;
        if (existingChannel == TaskChannel.SOURCE && sourceScore >= targetScore - 2) {
            return TaskChannel.SOURCE;
        }
        if (existingChannel == TaskChannel.TARGET && targetScore >= sourceScore - 2) {
            return TaskChannel.TARGET;
        }
        if (directionPreferredChannel == TaskChannel.SOURCE && sourceScore >= targetScore - 2) {
            return TaskChannel.SOURCE;
        }
        if (directionPreferredChannel == TaskChannel.TARGET && targetScore >= sourceScore - 2) {
            return TaskChannel.TARGET;
        }
        // Both translations are blank: follow the direction if it is known, otherwise keep the
        // earlier channel, otherwise default to TARGET.
        if (sourceScore == Integer.MIN_VALUE && targetScore == Integer.MIN_VALUE) {
            if (directionPreferredChannel != TaskChannel.NONE) {
                return directionPreferredChannel;
            }
            return existingChannel == TaskChannel.NONE ? TaskChannel.TARGET : existingChannel;
        }
        return sourceScore > targetScore ? TaskChannel.SOURCE : TaskChannel.TARGET;
    }

    /**
     * Adds language checks to scoreTranslatedText using LanguageDetector. A candidate detected in
     * the target language gains 4, and one detected in another known language loses 1. A candidate
     * in the same language as the original, when that language is not the target, loses a further
     * 5. Example: with English as the target and both original and candidate detected as Spanish,
     * the adjustment is -1 - 5 = -6 on top of the base score.
     */
    private int scoreTranslationCandidate(String originalText,
                                          String candidateText,
                                          String existingText,
                                          boolean finished,
                                          boolean audioDataExpected,
                                          String targetLanguage) {
        int score = scoreTranslatedText(originalText, candidateText, existingText, finished, audioDataExpected);
        String normalizedTargetLanguage = TranslationLanguageHelper.normalizeLanguage(targetLanguage);
        String candidateLanguage = TranslationLanguageHelper.normalizeLanguage(LanguageDetector.detect(candidateText));
        String originalLanguage = TranslationLanguageHelper.normalizeLanguage(LanguageDetector.detect(originalText));
        if (!isEmpty(normalizedTargetLanguage) && !isEmpty(candidateLanguage) && !textEquals("unknown", candidateLanguage)) {
            if (TranslationLanguageHelper.isSameLanguage(candidateLanguage, normalizedTargetLanguage)) {
                score += 4;
            } else {
                score -= 1;
            }
        }
        if (!isEmpty(originalLanguage)
                && !textEquals("unknown", originalLanguage)
                && TranslationLanguageHelper.isSameLanguage(candidateLanguage, originalLanguage)
                && !TranslationLanguageHelper.isSameLanguage(candidateLanguage, normalizedTargetLanguage)) {
            score -= 5;
        }
        return score;
    }

    /**
     * The source channel translates into the selected source language and the target channel into
     * the selected target language, matching the to-languages given in startStreaming.
     */
    private String resolveTaskOutputLanguage(TaskChannel taskChannel) {
        if (taskChannel == TaskChannel.SOURCE) {
            return selectedSourceLanguage;
        }
        if (taskChannel == TaskChannel.TARGET) {
            return selectedTargetLanguage;
        }
        return "";
    }

    /**
     * Prefers the plan's direction, then a trusted stored direction, then the output language of
     * the given channel; when called with NONE, that last case yields an empty string.
     */
    private String resolveMergedTargetLanguage(SentenceMergePlan sentenceMergePlan,
                                               MergedSentenceState mergedSentenceState,
                                               TaskChannel winningTaskChannel) {
        if (sentenceMergePlan != null && sentenceMergePlan.hasSupportedDirection()) {
            return sentenceMergePlan.getTargetLanguage();
        }
        if (mergedSentenceState != null && mergedSentenceState.directionTrusted) {
            return mergedSentenceState.targetLanguage;
        }
        return resolveTaskOutputLanguage(winningTaskChannel);
    }

    /**
     * Infers the direction from the language of the translation: a translation in the selected
     * target means the speech was in the selected source, and the other way round. Returns null
     * when the detected language matches neither.
     */
    private TranslationLanguageHelper.TranslationDirection resolveDirectionByTranslationText(String translationText) {
        String detectedTranslationLanguage = TranslationLanguageHelper.normalizeLanguage(LanguageDetector.detect(translationText));
        if (TranslationLanguageHelper.isSameLanguage(detectedTranslationLanguage, selectedTargetLanguage)) {
            return new TranslationLanguageHelper.TranslationDirection(
                    selectedSourceLanguage,
                    selectedTargetLanguage,
                    detectedTranslationLanguage
            );
        }
        if (TranslationLanguageHelper.isSameLanguage(detectedTranslationLanguage, selectedSourceLanguage)) {
            return new TranslationLanguageHelper.TranslationDirection(
                    selectedTargetLanguage,
                    selectedSourceLanguage,
                    detectedTranslationLanguage
            );
        }
        return null;
    }

    /**
     * Only a trusted plan names a channel; the source channel is preferred when the plan
     * translates into the selected source language.
     */
    private TaskChannel resolveDirectionPreferredTaskChannel(SentenceMergePlan sentenceMergePlan) {
        if (sentenceMergePlan == null || !sentenceMergePlan.isDirectionTrusted()) {
            return TaskChannel.NONE;
        }
        if (sentenceMergePlan.shouldUseSourceSentence()) {
            return TaskChannel.SOURCE;
        }
        return TaskChannel.TARGET;
    }

    /**
     * A NONE channel is treated as the target channel here.
     */
    private boolean preferredSentenceHasAudio(TaskChannel winningTaskChannel,
                                              SentenceState sourceSentenceState,
                                              SentenceState targetSentenceState) {
        SentenceState preferredSentenceState = winningTaskChannel == TaskChannel.SOURCE ? sourceSentenceState : targetSentenceState;
        return preferredSentenceState != null && preferredSentenceState.latestAudioData != null && preferredSentenceState.latestAudioData.length > 0;
    }

    private boolean isCurrentTask(String taskId) {
        return resolveTaskChannel(taskId) != TaskChannel.NONE;
    }

    /**
     * Each task auto-detects the spoken language, translates into the given language and requests
     * audio output. An empty language or a missing client yields an empty id, which startStreaming
     * treats as a failed start.
     */
    private String startTask(String targetLanguage) {
        if (translationClient == null || isEmpty(targetLanguage)) {
            return "";
        }
        return translationClient.startAudioTask(new VoiceWebSocketClient.SessionConfig()
                .setModel(TASK_MODEL)
                .setFromLang(AUTO_SOURCE_LANGUAGE)
                .setToLang(targetLanguage)
                .setOutputAudioEnabled(true));
    }

    /**
     * Newline, plus the ASCII and full-width forms of the same punctuation marks.
     */
    private boolean isSentenceBoundary(char value) {
        return value == '\n'
                || value == '.'
                || value == ','
                || value == ':'
                || value == ';'
                || value == '!'
                || value == '?'
                || value == '。'
                || value == '，'
                || value == '：'
                || value == '；'
                || value == '！'
                || value == '？';
    }

    /**
     * NONE covers updates from unknown tasks and sentences for which no channel has been chosen
     * yet.
     */
    private enum TaskChannel {
        NONE,
        SOURCE,
        TARGET
    }

    /**
     * Audio picked for one merged dispatch; a null language is stored as an empty string.
     */
    private static final class AudioChunk {

        private final byte[] audioData;
        private final int audioSampleRate;
        private final String audioLanguage;

        private AudioChunk(byte[] audioData, int audioSampleRate, String audioLanguage) {
            this.audioData = audioData;
            this.audioSampleRate = audioSampleRate;
            this.audioLanguage = audioLanguage == null ? "" : audioLanguage;
        }
    }

    /**
     * Result of probeDirection, holding exactly one of a direction, the unknown flag or the
     * outOfRange flag.
     */
    private static final class DirectionProbe {

        private final TranslationLanguageHelper.TranslationDirection direction;
        private final boolean unknown;
        private final boolean outOfRange;

        private DirectionProbe(TranslationLanguageHelper.TranslationDirection direction, boolean unknown, boolean outOfRange) {
            this.direction = direction;
            this.unknown = unknown;
            this.outOfRange = outOfRange;
        }
    }

    /**
     * UNKNOWN publishes nothing, OUT_OF_RANGE can trigger onLanguageOutOfRange, and SUPPORTED is
     * merged and published.
     */
    private enum DirectionDecision {
        SUPPORTED,
        UNKNOWN,
        OUT_OF_RANGE
    }

    /**
     * Decision for one sentence, built per update. segments and segmentDirections are parallel
     * lists, with a null direction for each segment that did not resolve. The selected source
     * language is captured at build time for use by shouldUseSourceSentence.
     */
    private static final class SentenceMergePlan {

        private final List<String> segments;
        private final List<TranslationLanguageHelper.TranslationDirection> segmentDirections;
        private final TranslationLanguageHelper.TranslationDirection primaryDirection;
        private final boolean mixedDirection;
        private final boolean directionTrusted;
        private final String normalizedSelectedSourceLanguage;
        private final DirectionDecision directionDecision;

        private SentenceMergePlan(List<String> segments,
                                  List<TranslationLanguageHelper.TranslationDirection> segmentDirections,
                                  TranslationLanguageHelper.TranslationDirection primaryDirection,
                                  boolean mixedDirection,
                                  boolean directionTrusted,
                                  String normalizedSelectedSourceLanguage,
                                  DirectionDecision directionDecision) {
            this.segments = segments == null ? new ArrayList<>() : segments;
            this.segmentDirections = segmentDirections == null ? new ArrayList<>() : segmentDirections;
            this.primaryDirection = primaryDirection;
            this.mixedDirection = mixedDirection;
            this.directionTrusted = directionTrusted;
            this.normalizedSelectedSourceLanguage = normalizedSelectedSourceLanguage == null ? "" : normalizedSelectedSourceLanguage;
            this.directionDecision = directionDecision == null ? DirectionDecision.UNKNOWN : directionDecision;
        }

        private boolean hasSupportedDirection() {
            return directionDecision == DirectionDecision.SUPPORTED && primaryDirection != null;
        }

        private boolean isUnknownDirection() {
            return directionDecision == DirectionDecision.UNKNOWN;
        }

        private boolean isMixedDirection() {
            return mixedDirection;
        }

        private boolean isDirectionTrusted() {
            return directionTrusted && primaryDirection != null;
        }

        /**
         * True when the primary direction translates into the selected source language, which is
         * the source channel's output.
         */
        private boolean shouldUseSourceSentence() {
            if (primaryDirection == null) {
                return false;
            }
            String normalizedPrimaryTarget = TranslationLanguageHelper.normalizeLanguage(primaryDirection.getTargetLanguage());
            return textEquals(normalizedPrimaryTarget, normalizedSelectedSourceLanguage);
        }

        private String getSourceLanguage() {
            return primaryDirection == null ? "" : primaryDirection.getSourceLanguage();
        }

        private String getTargetLanguage() {
            return primaryDirection == null ? "" : primaryDirection.getTargetLanguage();
        }
    }

    /**
     * Latest update of one channel, with its arrival time in wall-clock milliseconds.
     */
    private static final class ResultHolder {

        private final HOWebSocketProcessResult result;
        private final long updateAt;
        private final String taskId;

        private ResultHolder(HOWebSocketProcessResult result, long updateAt, String taskId) {
            this.result = result;
            this.updateAt = updateAt;
            this.taskId = taskId;
        }
    }

    /**
     * One channel's view of one sentence, with texts already reduced to that sentence alone.
     * latestAudioVersion counts the audio chunks received and starts at 0.
     */
    private static final class SentenceState {

        private final int sentenceId;
        private String taskId = "";
        private String dataType = "";
        private String transcriptionText = "";
        private String translationText = "";
        private boolean sentenceEnd;
        private boolean isEnd;
        private boolean isStopped;
        private byte[] latestAudioData;
        private int latestAudioSampleRate;
        private String latestAudioLanguage = "";
        private long latestAudioVersion;

        private SentenceState(int sentenceId) {
            this.sentenceId = sentenceId;
        }
    }

    /**
     * The merged view of one sentence that gets published. lastDispatchedAudioVersion starts at -1
     * so that the first chunk, at version 1 or above, is never taken as already sent.
     * selectedTaskChannel persists so that resolveWinningTaskChannel can keep its earlier choice.
     */
    private static final class MergedSentenceState {

        private final int sentenceId;
        private String taskId = "";
        private String dataType = "";
        private String sourceLanguage = "";
        private String targetLanguage = "";
        private String transcriptionText = "";
        private String translationText = "";
        private boolean directionTrusted;
        private boolean sentenceEnd;
        private boolean isEnd;
        private boolean isStopped;
        private String lastDispatchedAudioTaskId = "";
        private long lastDispatchedAudioVersion = -1L;
        private TaskChannel selectedTaskChannel = TaskChannel.NONE;

        private MergedSentenceState(int sentenceId) {
            this.sentenceId = sentenceId;
        }
    }

    /**
     * Forwards websocket events into the session; errors go straight to the caller's callback
     * without touching any state.
     */
    private final class InternalVoiceCallback implements VoiceWebCallback {

        @Override
        public void onWebsocketStatus(boolean connected) {
            handleConnectionChanged(connected);
        }

        @Override
        public void onUpdate(HOWebSocketProcessResult result) {
            handleUpdate(result);
        }

        @Override
        public void onWebsocketTaskFinish(String taskId) {
            handleTaskFinished(taskId);
        }

        @Override
        public void onWebsocketError(String message) {
            callback.onError(message);
        }

        @Override
        public void onWebsocketTaskFinish() {
        }
    }
}
