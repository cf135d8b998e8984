/*
 * Viewer page functions that the app calls through loadUrl("javascript:...").
 * Results go back through the TCWebBridge interface.
 */
function tcBridge() { return window.TCWebBridge; }

function tcColumn(node) {
    while (node && !(node.nodeType == 1 && node.classList.contains('col'))) node = node.parentNode;
    return node;
}

function tcSelectionInfo() {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount == 0 || sel.isCollapsed) return null;
    var range = sel.getRangeAt(0);
    var col = tcColumn(range.startContainer);
    var idx = 0;
    if (col) {
        var pre = document.createRange();
        pre.selectNodeContents(col);
        pre.setEnd(range.startContainer, range.startOffset);
        idx = pre.toString().length;
    }
    var rect = range.getBoundingClientRect();
    return { cuId: col ? col.id : '', idx: idx, word: sel.toString(),
             x: rect.left + window.scrollX, y: rect.top + window.scrollY, w: rect.width, h: rect.height };
}

function getSelectionText() {
    tcBridge().callSelectedText(window.getSelection().toString());
}

function getSelectionChange() {
    if (window.getSelection().isCollapsed) tcBridge().callselectionchange();
}

function getSelectionChangeEnd() {
    var info = tcSelectionInfo();
    if (info) tcBridge().callSelectionDragEnd(JSON.stringify(info), 'true');
}

function getSelectionMemoDataForWrite() {
    var info = tcSelectionInfo();
    if (info) tcBridge().callMemoDataByWrite(JSON.stringify(info));
}

function getSelectionHightLightDataForWrite(hlClass) {
    var info = tcSelectionInfo();
    if (info) tcBridge().callHighLightByWrite(JSON.stringify(info), hlClass);
}

function cancelSelection() {
    window.getSelection().removeAllRanges();
}

function getTTSData() {
    tcBridge().callTTSData(document.body.innerText);
}

function pauseAllmedia() {
    $('video, audio').each(function () { this.pause(); });
}

function fontSizeChange(size) {
    $('.text').css('font-size', size + 'px');
    tcBridge().callBodyHeight(document.body.scrollHeight);
}

function setVideoSize(videoId, size) {
    $('#' + videoId).css('height', size + 'px');
}

function resizeSoundTag() {
    $('.audio_box').css('width', '100%');
}

function removeTagWidthId(id) {
    var el = document.getElementById(id);
    if (!el) return;
    if (el.tagName == 'SPAN') $(el).contents().unwrap(); else $(el).remove();
}

function tcWrapSelection(id, cls) {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount == 0 || sel.isCollapsed) return;
    var span = document.createElement('span');
    span.id = id;
    span.className = cls;
    try { sel.getRangeAt(0).surroundContents(span); } catch (e) { tcBridge().callTextLog(String(e)); }
    sel.removeAllRanges();
}

function setMemoWrite(cuId, word, idx, mmId) {
    tcWrapSelection(mmId, 'memo_in');
}

function setHighLightWrite(data) {
    tcWrapSelection(data.Hl_Id, data.Hl_Class);
}

function setHigLightEdit(hlTag, hlIdx) {
    var el = document.getElementById(hlIdx);
    if (el) el.className = hlTag;
}

function setOpinionAdd(opId) {
    $('#' + opId).find('.add_opinion').removeClass('add_opinion').addClass('pull_opinion');
}

function setOpinionDelete(opId) {
    $('#' + opId).find('.pull_opinion').removeClass('pull_opinion').addClass('add_opinion');
}

function getOpinionTopLocationById(opId) {
    var el = document.getElementById(opId);
    tcBridge().callOpinionLoaction(el ? String(el.getBoundingClientRect().top + window.scrollY) : '0');
}

function question_input(quId, input) {
    $('#' + quId).find('.input_answer').text(input);
}

function question_selected(quId, selectIndex) {
    var q = $('#' + quId);
    q.find('.select_num').removeClass('on');
    String(selectIndex).split(',').forEach(function (i) { q.find('.select_num').eq(parseInt(i, 10) - 1).addClass('on'); });
}

function question_solve(quId, quIdx, reComm, mmDtl, cuId) {
    $('#' + quId).addClass('solved');
}
