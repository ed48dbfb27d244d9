/*
 * Holds the JavaScript sources that the navigation code runs in web pages, kept as strings that
 * are decoded when the object is first initialized. Most pieces are fixed decoded snippets. The
 * image-collection script and the tagged-URL builder both put the shared wrapperPrefix after their
 * own decoded lead-in. The image script reports its findings by calling
 * oWebClient.onImagesExtracted, so the page must expose an object under that name.
 */
package co.bribetix.android.ohajiki.navigation

import co.bribetix.android.ohajiki.decodeBase64Utf8

object ImagePathScripts {
    /**
     * The lambda is invoked right away, so the prefix is decoded once, when the object is
     * initialized. It is then reused by taggedUrlScript and imagePathsScript.
     */
    val wrapperPrefix: String =
        { decodeBase64Utf8("") }()

    /**
     * Builds a script from five decoded pieces, with the shared prefix after the first. The url
     * and then the tag are placed between the later pieces, appended exactly as given, so the
     * order of the arguments is fixed by the piece order.
     */
    fun taggedUrlScript(tag: String, url: String): String = buildString {
        append(decodeBase64Utf8(""))
        append(wrapperPrefix)
        append(decodeBase64Utf8(""))
        append(url)
        append(decodeBase64Utf8(""))
        append(tag)
        append(decodeBase64Utf8(""))
    }

    // Collects image URLs from the page and hands them to oWebClient.onImagesExtracted
    val imagePathsScript: String = buildString {
        append(decodeBase64Utf8(""))
        append(wrapperPrefix)
        append(
            ";var getImagePaths = function() {var imagePaths = [];var isNotEmpty = function(string) { return (/\\S/.test(string)); };var isEmpty = function(string) { return !isNotEmpty(string); };var isImagePath = function(string) {if (typeof string === 'undefined' || isEmpty(string)) return false;if (string.length < 5) return false;if (/image\\/svg\\+xml/i.test(string)) return false;if (/(base64)/i.test(string)) return true;if (/\\.(jpe?g|png|gif|ico|ttf|webp|bmp)(\\'|\\\"|\\)|\\%|\\#|\\/|\\?|$)/i.test(string)) return true;return false;};var filterBackgroundImagePath = function(targetStyle) {if (typeof targetStyle === 'undefined') return false;var backgroundURLOfTarget = targetStyle.getPropertyValue('background-image');if (/gradient\\(/.test(backgroundURLOfTarget)) return false;var backgroundImagePath = backgroundURLOfTarget.replace(/url\\(\\\"?(.[^\\)\\\"]*)\\\"?\\)/, '$1');if (typeof backgroundImagePath === 'string') {imagePaths.push(backgroundImagePath);}return false;};var filterHref = function(href) {if (isImagePath(href)&& typeof href === 'string') {imagePaths.push(href);return true;}return false;};filterHref(window.location.href);var filterImg = function(img) {if (typeof img === 'undefined') return false;var dataset = img.dataset;var dataArray = [];for (var something in dataset) {dataArray.push(dataset[something]);}if (dataArray.length > 0) {for (var i in dataArray) {var value = dataArray[i];if (typeof value === 'string') {imagePaths.push(value);}}}var src = img.src;if (typeof src !== 'string' || isEmpty(src)) return false;if (src.length < 5) return false;imagePaths.push(src);return true;};var imgs = document.getElementsByTagName('img');var numberOfImgs = imgs.length;if (numberOfImgs > 0) {var i = 0;for (; i < numberOfImgs; i++) {var img = imgs[i];if (img.naturalWidth  < 5 && img.naturalHeight < 5) continue;filterImg(img);}}var targets = document.querySelectorAll('a, li, ul, ol, div, section, article, figure, q, blockquote, '+ 'aside, header, footer, nav, span, img, body, i');var numberOfTargets = targets.length;if (numberOfTargets > 0) {for (var i = 0; i < numberOfTargets; i++) {var target = targets[i];var styleOfTarget = window.getComputedStyle(target);filterBackgroundImagePath(styleOfTarget);}}var links = document.querySelectorAll('a, link');var numberOfLinks = links.length;if (numberOfLinks > 0) {for (var i = 0; i < numberOfLinks; i++) {var link = links[i];if (link.hasAttribute('href'))filterHref(link.href);}}var body = document.body;var observer = new window.MutationObserver(function(mutations) {for (var i = 0; i < mutations.length; i++) {var mutation = mutations[i];if (mutation.type == 'childList') {var nodes = mutation.addedNodes;for (var j = 0; j < nodes.length; j++) {var node = nodes[j];var tagName = node.tagName;if (/^(a|li|ul|ol|div|section|article|aside|header|footer|nav|span)$/i.test(tagName)) {filterBackgroundImagePath(node);if (/^a$/i.test(tagName)) {filterHref(node.href);}if (/^img$/i.test(tagName)) {filterImg(node);}}}} else if (mutation.type == 'attributes') {var attributeName = mutation.attributeName;if (attributeName == 'href') {filterHref(mutation.target.href);} else if (attributeName == 'src') {filterImg(mutation.target);}}}});var config = { attributes: true,childList: true,subtree: true };observer.observe(body, config);var currentY = window.pageYOffset;var totalHeight = document.body.clientHeight;var windowHeight = window.innerHeight;var division = Math.ceil(totalHeight/windowHeight);var timerCount = 0;var heightChanged = 0;var startScrolling = function(callback) {window.scrollTo(0, 0);var scrollTimer = setInterval(function() {var newTotalHeight = document.body.clientHeight;if (totalHeight != newTotalHeight) {totalHeight = newTotalHeight;division = Math.ceil(totalHeight/windowHeight);heightChanged = 1;}if (timerCount >= division) {clearInterval(scrollTimer);window.scrollTo(0, currentY);return callback();}window.scrollTo(0, windowHeight * timerCount);timerCount++;}, 20);};var adjustResults = function(){observer.disconnect();function uniq(a) {var seen = {};return a.filter(function(item) {return seen.hasOwnProperty(item) ? false : (seen[item] = true);});}if (imagePaths.length > 0) {imagePaths = uniq(imagePaths);var imagePathsTemp = Array.prototype.slice.call(imagePaths);for (var i = 0; i < imagePathsTemp.length; i++) {var value = imagePathsTemp[i];if (/\\.(svg|css)(\\'|\\\"|\\)|\\%|\\#|\\/|\\?|$)/i.test(value)) {imagePaths[i] = null;}}imagePaths = imagePaths.filter(function(n){ return /^\"?(https?|data):/.test(n) ; });}var aa = document.createElement('a');aa.href = window.location.origin;var protocol = aa.protocol;oWebClient.onImagesExtracted(protocol, imagePaths);};return adjustResults();};return getImagePaths();})();"
        )
    }
    /**
     * Each of these values is decoded once, at object initialization, and then stays fixed.
     */
    val bodyTag: String = decodeBase64Utf8("")
    val sharedSnippet: String = decodeBase64Utf8("")
    val extraSnippet: String = decodeBase64Utf8("")
    /**
     * Property initializers run in declaration order, so sharedSnippet is already set here. Moving
     * it below this line would concatenate an uninitialized value.
     */
    val composedSnippet: String = decodeBase64Utf8("") + sharedSnippet
    val setupSnippet: String = decodeBase64Utf8("")
    /**
     * Surrounds the given text with two decoded pieces. The text itself is appended unchanged.
     */
    fun wrapText(text: String): String = buildString {
        append(decodeBase64Utf8(""))
        append(text)
        append(decodeBase64Utf8(""))
    }

    /**
     * Like the snippets above, these are decoded once and exposed as read-only strings.
     */
    val fallbackScript: String = decodeBase64Utf8("")
    val headerTag: String = decodeBase64Utf8("")
    val trailSnippet: String = decodeBase64Utf8("")
    val closeTag: String = decodeBase64Utf8("")
}
