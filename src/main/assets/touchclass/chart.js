/* Study-time charts of the report screens, drawn on the page's canvas. */
function tcBars(values, labels, color, maxValue) {
    var canvas = document.getElementById('canvas');
    var ctx = canvas.getContext('2d');
    var w = canvas.width, h = canvas.height, pad = 20;
    ctx.clearRect(0, 0, w, h);
    var max = maxValue || Math.max.apply(null, values.concat([1]));
    var step = (w - pad * 2) / Math.max(values.length, 1);
    ctx.font = '10px sans-serif';
    ctx.textAlign = 'center';
    for (var i = 0; i < values.length; i++) {
        var bh = (h - pad * 2) * values[i] / max;
        ctx.fillStyle = color;
        ctx.fillRect(pad + i * step + step * 0.2, h - pad - bh, step * 0.6, bh);
        ctx.fillStyle = '#666666';
        ctx.fillText(String(labels[i]), pad + i * step + step / 2, h - 5);
    }
}

function drawChart(times, labels) {
    tcBars(times, labels, '#2F80ED');
}

function drawBarChart(minutes, rates, days) {
    tcBars(minutes, days.map(function (d) { return String(d).slice(-5); }), '#27AE60');
}
