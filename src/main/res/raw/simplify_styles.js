document.querySelectorAll('link[rel=stylesheet], style').forEach(function(e) { e.parentNode.removeChild(e); })
