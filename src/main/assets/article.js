// Text size of an article page, which the app's detail screen changes and reads back: each
// function answers with the size in px (or whether a bound is reached), which the app gets
// through a JavaScript alert.
var MIN_FONT_SIZE = 18, MAX_FONT_SIZE = 42, FONT_STEP = 4;
var fontSize = 0;

function lastFontSize() {
    return fontSize || parseInt(window.getComputedStyle(document.body).fontSize, 10);
}

function reset(size) {
    fontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
    document.body.style.fontSize = fontSize + "px";
    return fontSize;
}

function larger() {
    return reset(lastFontSize() + FONT_STEP);
}

function smaller() {
    return reset(lastFontSize() - FONT_STEP);
}

function isMin() {
    return lastFontSize() <= MIN_FONT_SIZE;
}

function isMax() {
    return lastFontSize() >= MAX_FONT_SIZE;
}
