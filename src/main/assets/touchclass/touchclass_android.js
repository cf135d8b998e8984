/* Android glue: wires page events to TCWebBridge once the page has loaded. */
$(function () {
    var bridge = window.TCWebBridge;
    if (!bridge) return;
    $(document).on('click', function () { bridge.callPageClick(); });
    $(document).on('click', 'img', function (e) {
        e.stopPropagation();
        bridge.callselectionImageClick($(this).attr('src'), String($(this).closest('a').attr('href')));
    });
    $(document).on('click', '.add_opinion, .pull_opinion', function (e) {
        e.stopPropagation();
        bridge.callselectionOpinionClick($(this).closest('section').attr('id'));
    });
    $(document).on('click', '.video_play_btn', function (e) {
        e.stopPropagation();
        bridge.callVideoClick();
        bridge.callVideoStart($(this).closest('.col').attr('id'));
    });
    $('video, audio').on('play pause', function (e) {
        bridge.callMediaState($(this).closest('.col').attr('id'), e.type);
    });
    document.addEventListener('selectionchange', function () {
        if (window.getSelection().isCollapsed) bridge.callselectionchange();
    });
    if ($.fn.bxSlider) {
        $('.bxslider').bxSlider({ onSlideAfter: function () { bridge.callSliderSwipeImage(); } });
    }
    bridge.callBodyHeight(document.body.scrollHeight);
});
