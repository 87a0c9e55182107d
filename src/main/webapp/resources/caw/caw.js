/*
 * The program's browser frame, in its plainest form: the members that the program's scripts call
 * (top.myApp, myFrame, printSetting, EditTable, $.CawFaces), the editing of the grids (EditTable's
 * protocol: <grid client id>_rowid, _column, _value, _action posted with the form) and the page's commands
 * (ScreenView.command: a lookup, a closed dialog, a frame action). Each page is a whole window; a dialog
 * opens over the top window in a frame of its own and answers the window that opened it.
 */
var cawFrame = {
    context: '',
    pages: {},
    init: function (context, pages) {
        cawFrame.context = context;
        cawFrame.pages = pages || {};
    },
    form: function () {
        return document.getElementById('screen');
    },
    /** Posts the form with these extra parameters, through the hidden command button when a command is given. */
    post: function (params, command) {
        var form = cawFrame.form();
        for (var name in params) {
            var input = document.createElement('input');
            input.type = 'hidden';
            input.name = name;
            input.value = params[name] == null ? '' : params[name];
            form.appendChild(input);
        }
        if (command) {
            document.getElementById('cawCmd').value = command;
            document.getElementById('screen:cawCommand').click();
        } else {
            form.submit();
        }
    }
};

/* The top window's application: dialogs over it and the other screens. */
var myApp = {
    caller: window,
    dialogs: {},
    depth: 0,
    /** Runs the scripts of a response for the window that received it. */
    run: function (win, scripts) {
        var previous = myApp.caller;
        myApp.caller = win;
        try {
            scripts();
        } finally {
            myApp.caller = previous;
        }
    },
    openDialog: function (options) {
        var overlay = document.createElement('div');
        overlay.className = 'cawDialog';
        overlay.style.zIndex = 100 + (++myApp.depth);
        var title = document.createElement('div');
        title.className = 'cawDialogTitle';
        title.textContent = (options.options && options.options.title) || options.name || '';
        /* the window's own close: the dialog is left without an answer */
        var close = document.createElement('button');
        close.type = 'button';
        close.className = 'cawDialogClose';
        close.textContent = 'x';
        close.onclick = function () {
            delete myApp.dialogs[options.id];
            overlay.parentNode.removeChild(overlay);
            myApp.depth--;
        };
        title.appendChild(close);
        var frame = document.createElement('iframe');
        frame.name = 'dialog_' + options.id;
        frame.src = cawFrame.context + options.url;
        overlay.appendChild(title);
        overlay.appendChild(frame);
        document.body.appendChild(overlay);
        myApp.dialogs[options.id] = {overlay: overlay, opener: myApp.caller, options: options};
    },
    /** Closes the dialog's window and asks the window that opened it to answer its view (dialogCallback). */
    closeDialog: function (key) {
        var dialog = myApp.dialogs[key];
        if (!dialog) {
            return;
        }
        delete myApp.dialogs[key];
        window.setTimeout(function () {
            dialog.overlay.parentNode.removeChild(dialog.overlay);
            myApp.depth--;
            if (dialog.opener && dialog.opener.myFrame) {
                dialog.opener.myFrame.command('dialogCallback:' + key);
            }
        }, 0);
    },
    /**
     * Opens another screen by its menu code, with parameters, in this window; a batch generation's documents (the
     * first, batchGenModule, and each next one, '#menuCode/src', BatchGenListener) open below in frames of the top
     * window (no popup), which stays on the batch generation setting that takes their results.
     */
    openFrame: function (menuCode, params) {
        var beside = /^#([^\/]+)\//.exec(menuCode);
        var page = cawFrame.pages[beside ? beside[1] : menuCode];
        if (!page) {
            return;
        }
        var address = cawFrame.context + page;
        for (var name in (params || {})) {
            address += '&' + encodeURIComponent(name) + '=' + encodeURIComponent(params[name]);
        }
        if (beside || (params && params.batchGenModule)) {
            var frame = document.createElement('iframe');
            frame.className = 'cawBeside';
            frame.src = address;
            document.body.appendChild(frame);
        } else {
            window.location.href = address;
        }
    },
    openFrameLink: function () {
    },
    activeFrame: function () {
    },
    getCurrentFrame: function () {
        return [window];
    },
    triggerFrameEvent: function () {
    }
};

/* The namecard that a namecard's footer (FooterBean's Open) hides: a namecard is a page of its own, over no other. */
var ncHandler = {
    hideNamecard: function () {
    }
};

/* A location hash names a screen with its parameters (WebUtil.getFrameHash, 'menuCode?id=1'): the window opens it. */
window.addEventListener('hashchange', function () {
    var hash = window.location.hash.substring(1).split('?'), params = {};
    new URLSearchParams(hash[1] || '').forEach(function (value, name) {
        params[name] = value;
    });
    myApp.openFrame(hash[0], params);
});

/* This window's frame. */
var myFrame = {
    /** The callback parameters of the response (ScreenView.getCallbackParams). */
    callback: {},
    /**
     * Background work that a button started (its longReqKey): once it is finished, the button's follow-up command
     * (its data-after) takes the result.
     */
    waitFor: function (key, after) {
        fetch(cawFrame.context + '/longRequest?key=' + encodeURIComponent(key)).then(function (response) {
            return response.json();
        }).then(function (state) {
            if (state.finished) {
                cawFrame.post({longReqKey: key}, 'after:' + after);
            } else {
                window.setTimeout(function () {
                    myFrame.waitFor(key, after);
                }, 500);
            }
        });
    },
    /** A main field or variable changed: the form is posted, so that the change reaches the bean. */
    changed: function (input) {
        cawFrame.post({});
    },
    command: function (command) {
        cawFrame.post({}, command);
    },
    /** A record action of the screen: 'create', or 'read' with {id: ...}. */
    triggerAction: function (name, params) {
        myFrame.command('action:' + name + (params && params.id ? ':' + params.id : ''));
    },
    afterCheckExistRecord: function (id, clientId, message) {
        if (window.confirm(message)) {
            myFrame.triggerAction('read', {id: id});
        }
    },
    setModified: function () {
    },
    updateFrameTitle: function () {
    },
    showMessage: function () {
    },
    insertText: function () {
    },
    focus: function (clientId) {
        var element = document.getElementById(clientId);
        if (element && element.focus) {
            element.focus();
        }
    },
    openPDfViewer: function (options) {
        printSetting.openPDfViewer(options);
    },
    _directPrint: function (options) {
        var names = options.fileName || [];
        for (var i = 0; i < names.length; i++) {
            window.open(cawFrame.context + '/printFile?dir=' + options.dir + '&name=' + encodeURIComponent(names[i]), '_blank');
        }
    }
};

/* The view's actions that the beans' scripts ask for: a command of the bean (its actionPerformed). */
var myView = {
    triggerAction: function (command) {
        myFrame.command('event:' + command);
    },
    toggleLayer: function () {
    }
};

/* The printed files of a response: viewed or downloaded (PrintFileServlet). */
var printSetting = {
    openPDfViewer: function (options) {
        window.open(cawFrame.context + '/printFile?dir=' + options.fileDir, '_blank');
    },
    downloadPrintFile: function (options) {
        window.location.href = cawFrame.context + '/printFile?download=true&dir=' + options.fileDir;
    },
    setValue: function () {
    }
};

/* The grids: a click on an editable cell edits it; a change, a lookup or a row action posts the form. */
var EditTable = {
    post: function (table, rowid, column, extra, command) {
        var params = {};
        params[table.id + '_rowid'] = rowid;
        params[table.id + '_column'] = column;
        for (var name in (extra || {})) {
            params[table.id + '_' + name] = extra[name];
        }
        cawFrame.post(params, command);
    },
    edit: function (cell) {
        if (cell.querySelector('input, select')) {
            return;
        }
        var table = cell.closest('table');
        var rowid = cell.parentNode.getAttribute('data-rowid');
        var column = cell.getAttribute('data-column');
        var options = JSON.parse(cell.getAttribute('data-options') || 'null');
        var input = document.createElement(options ? 'select' : 'input');
        if (options) {
            /* a column of fixed values: its items, several of them in a list column (data-multiple), comma separated */
            var chosen = cell.textContent.split(',');
            input.multiple = cell.getAttribute('data-multiple') === 'true';
            options.forEach(function (item) {
                input.add(new Option(item[1], item[0], false, chosen.indexOf(item[0]) >= 0));
            });
        } else {
            input.value = cell.textContent;
            input.size = Math.max(6, input.value.length);
        }
        input.onchange = function () {
            EditTable.post(table, rowid, column, {value: options ? Array.prototype.filter.call(input.options,
                function (option) { return option.selected; }).map(function (option) { return option.value; }).join(',') : input.value});
        };
        cell.textContent = '';
        cell.appendChild(input);
        if (cell.getAttribute('data-lookup') === 'true') {
            var lookup = document.createElement('button');
            lookup.type = 'button';
            lookup.textContent = '...';
            lookup.onclick = function () {
                EditTable.post(table, rowid, column, {}, 'cellLookup:' + table.getAttribute('data-id'));
            };
            cell.appendChild(lookup);
        }
        input.focus();
    },
    select: function (row) {
        var table = row.closest('table');
        var rows = table.querySelectorAll('tbody tr');
        for (var i = 0; i < rows.length; i++) {
            rows[i].classList.remove('selected');
        }
        row.classList.add('selected');
        table.setAttribute('data-selected', row.getAttribute('data-rowid'));
    },
    /** The row actions above each grid. */
    addButtons: function (table) {
        var bar = document.createElement('div');
        var actions = [['addRow', '+ Row'], ['addBeforeRow', 'Insert row'], ['delRow', '- Row'], ['upRow', 'Up'], ['downRow', 'Down']];
        actions.forEach(function (action) {
            var button = document.createElement('button');
            button.type = 'button';
            button.textContent = action[1];
            button.className = 'row-' + action[0];
            button.onclick = function () {
                EditTable.post(table, table.getAttribute('data-selected') || '', '', {action: action[0]});
            };
            bar.appendChild(button);
        });
        table.parentNode.insertBefore(bar, table);
    },
    editNextRow: function () {
    },
    getModel: function () {
    },
    reloadGrid: function () {
    },
    focusCell: function () {
    },
    filterData: function () {
    },
    resetBtnClass: function () {
    }
};

if (window.jQuery) {
    jQuery.CawFaces = {
        escapeClientId: function (id) {
            return '#' + String(id).replace(/:/g, '\\:');
        },
        register: function () {
        },
        localeText: function (group, key) {
            return key;
        }
    };
    /*
     * The formula editors' scripts put a parameter or an operator in at the cursor of the formula input; on a page
     * that a command's response loads, once it is loaded (the browser may set its inputs again until then), at the
     * end of the input, which the user has not been in yet.
     */
    jQuery.fn.cmReplaceSelection = function (text) {
        var inputs = this.filter('input, textarea');
        if (document.readyState !== 'complete') {
            window.addEventListener('load', function () {
                inputs.cmReplaceSelection(text);
            });
            return inputs;
        }
        return inputs.each(function () {
            var end = this.value.length;
            this.setRangeText(text, this.cawVisited ? this.selectionStart : end, this.cawVisited ? this.selectionEnd : end, 'end');
        });
    };
    document.addEventListener('focusin', function (event) {
        event.target.cawVisited = true;
    });
}

/* A button that starts background work names its follow-up command (data-after) for the next page. */
document.addEventListener('click', function (event) {
    var button = event.target.closest('[data-after]');
    if (button && button.getAttribute('data-after')) {
        window.sessionStorage.setItem('cawAfter', button.getAttribute('data-after'));
    }
}, true);

document.addEventListener('DOMContentLoaded', function () {
    var after = window.sessionStorage.getItem('cawAfter');
    window.sessionStorage.removeItem('cawAfter');
    if (after && myFrame.callback.longReqKey) {
        myFrame.waitFor(myFrame.callback.longReqKey, after);
    }
    var tables = document.querySelectorAll('table.cawEditTable');
    for (var i = 0; i < tables.length; i++) {
        var id = tables[i].id;
        tables[i].setAttribute('data-id', id.substring(id.lastIndexOf(':') + 1));
        EditTable.addButtons(tables[i]);
    }
    document.addEventListener('click', function (event) {
        var cell = event.target.closest('table.cawEditTable td');
        if (cell) {
            EditTable.select(cell.parentNode);
            if (cell.getAttribute('data-editable') === 'true') {
                EditTable.edit(cell);
            }
        }
    });
    /* Enter in a text box takes its value, instead of pressing the form's first button. */
    document.addEventListener('keydown', function (event) {
        if (event.key === 'Enter' && event.target.tagName === 'INPUT' && event.target.type === 'text') {
            event.preventDefault();
            event.target.blur();
        }
    });
});
