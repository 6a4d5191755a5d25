// The functions, classes and element methods that the pages of the site call, on MooTools Core and More.

Element.implement({
	ancestor: function(tag) {
		return this.getParent(tag.toLowerCase());
	},
	ancestorWithClass: function(name) {
		return this.getParent('.' + name);
	},
	// shows the menu until the mouse leaves it or the next click
	dropdown: function() {
		var parent = this.getParent();
		if (!parent.hasClass('open')) {
			var close = function() {
				parent.removeClass('open');
				parent.removeEvent('mouseleave', close);
				document.removeEvent('click', close);
			};
			parent.addClass('open').addEvent('mouseleave', close);
			(function() { document.addEvent('click', close); }).delay(1);
		}
		return this;
	},
	moveChildrenTo: function(to) {
		while (this.firstChild)
			$(to).appendChild(this.firstChild);
		return this;
	},
	// loads url (or the one loaded last, or data-url) into the element and runs its scripts
	replace: function(url, options) {
		options = options || {};
		if (url)
			this.store('url', url);
		else
			url = this.retrieve('url') || this.get('data-url');
		new Request.HTML({url: url, method: 'get', noCache: true, evalScripts: true, update: this, onSuccess: function() {
			if (options.top != null)
				window.scrollTo(0, options.top);
			if (options.on_complete)
				options.on_complete();
		}}).send();
		return this;
	}
});

// runs the JavaScript that the server answers, with this set to el; false for an error or an alert
function run_response(t, el) {
	if (t.indexOf('{"error":') == 0) {
		dialog_alert('Error', JSON.decode(t).error);
		return false;
	}
	if (t.trim().length > 0)
		new Function(t).call(el);
	return t.indexOf('dialog_alert(') != 0;
}

function XHR_get(url, fn) {
	new Request({url: url, method: 'get', noCache: true, onSuccess: function(t) {
		if (fn)
			fn(t);
	}}).send();
}

function XHR_post(url, data, fn) {
	new Request({url: url, data: data, onSuccess: function(t) {
		if (t.indexOf('{"error":') == 0)
			run_response(t);
		else if (fn)
			fn(t);
	}}).send();
}

// posts a form, as multipart data when it holds files, to its action, or to this page
function post_form(form, data, fn) {
	var url = form.getAttribute('action') || document.location.pathname;
	var form_data = new FormData(form);
	Object.each(data, function(value, name) { form_data.append(name, value); });
	if (form.get('enctype') == 'multipart/form-data') {
		var xhr = new XMLHttpRequest();
		xhr.open('POST', url);
		xhr.onload = function() { fn(xhr.responseText); };
		xhr.send(form_data);
	}
	else
		new Request({url: url, data: new URLSearchParams(form_data).toString(), onSuccess: fn}).send();
}

function validate_form(form) {
	var elements = form.getElements('input,select,textarea');
	for (var i = 0; i < elements.length; i++) {
		var e = elements[i];
		if (e.get('required') != null && !e.get('value')) {
			dialog_alert('Required Field', 'Please enter a value for ' + (e.get('title') || e.get('name')));
			return false;
		}
		if (e.validate && !e.validate())
			return false;
	}
	return true;
}

// sends the form of el (a form or one of its buttons) and runs the answer with this set to the button
function submit_form(el, options) {
	el = $(el);
	var form = el.get('tag') == 'form' ? el : (el.form || el.getParent('form'));
	var button = el == form ? (form.getElement('[name=save]') || form) : el;
	var dialog = Dialog.of(form);
	if (options && options.validate && !validate_form(form))
		return;
	post_form(form, {db_submit_id: button.id || ''}, function(t) {
		if (run_response(t, button) && dialog)
			dialog.done();
	});
}

function send_form(el, fn) {
	el = $(el);
	var form = el.form || el.getParent('form');
	post_form(form, {}, function(t) {
		if (t.indexOf('{"error":') == 0)
			run_response(t);
		else if (fn)
			fn.call(el, t);
	});
}

// a part of a page that reloads from its URL, with a stack of the URLs pushed into it and their crumbs
var Component = new Class({
	initialize: function(element) {
		this.element = element;
		this.stack = [{url: element.get('data-url'), crumb: element.get('data-crumb')}];
	},
	pop: function(n) {
		this.stack.splice(Math.max(1, this.stack.length - n), n);
		this.element.replace(this.stack.getLast().url);
	},
	push: function(url, crumb) {
		this.stack.push({url: url, crumb: crumb});
		this.element.replace(url);
	},
	replace: function(url, options) {
		if (url)
			this.stack.getLast().url = url;
		this.element.replace(this.stack.getLast().url, options);
	},
	writeCrumbs: function(e) {
		var component = this;
		this.stack.each(function(entry, i) {
			if (i > 0)
				e.appendText(' > ');
			if (i < component.stack.length - 1)
				new Element('a', {href: '#', text: entry.crumb, events: {click: function(event) {
					event.stop();
					component.pop(component.stack.length - 1 - i);
				}}}).inject(e);
			else
				e.appendText(entry.crumb || '');
		});
	}
});

function c_(e) {
	e = $(e);
	var element = e && (e.hasClass('component') ? e : e.getParent('.component'));
	if (!element)
		return null;
	return element.retrieve('component') || element.store('component', new Component(element)).retrieve('component');
}

// a modal box showing a message or the page of a URL, with ok and cancel buttons
var Dialog = new Class({
	initialize: function(options) {
		this.options = options;
		var z = 1050 + 10 * Dialog.stack.length;
		this.backdrop = new Element('div', {'class': 'modal-backdrop in', styles: {'z-index': z - 1}}).inject(document.body);
		this.element = new Element('div', {'class': 'modal', styles: {display: 'block', 'z-index': z}}).inject(document.body);
		var dialog = new Element('div', {'class': 'modal-dialog'}).inject(this.element);
		if (options.width)
			dialog.setStyles(options.width == 'auto' ? {display: 'table', width: 'auto'} : {width: options.width});
		var content = new Element('div', {'class': 'modal-content'}).inject(dialog);
		if (options.title)
			new Element('div', {'class': 'modal-header'}).adopt(new Element('h4', {'class': 'modal-title', text: options.title})).inject(content);
		this.body = new Element('div', {'class': 'modal-body'}).inject(content);
		this.footer = new Element('div', {'class': 'modal-footer'}).inject(content);
		if (options.cancel)
			this.button('cancel', this.close.bind(this));
		if (options.ok)
			this.button(options.ok.text || 'ok', options.ok.click || this.ok.bind(this), 'btn-primary');
		Dialog.stack.push(this);
		if (options.url)
			this.body.replace(options.url, {on_complete: this.size.bind(this)});
		else
			this.body.set('html', options.html);
	},
	add_delete: function(fn) {
		if (this.delete_button)
			this.delete_button.destroy();
		this.delete_button = this.button('delete', fn, 'btn-danger').inject(this.footer, 'top').setStyle('float', 'left');
	},
	button: function(text, fn, button_class) {
		return new Element('input', {type: 'button', value: text, 'class': 'btn btn-default ' + (button_class || ''), events: {click: fn}}).inject(this.footer);
	},
	close: function() {
		Dialog.stack.erase(this);
		this.element.destroy();
		this.backdrop.destroy();
	},
	// after the form of the dialog is saved
	done: function() {
		this.close();
		if (this.options.reload_page)
			document.location.reload();
		else if (this.options.owner)
			this.options.owner.replace();
	},
	ok: function() {
		var form = this.body.getElement('form');
		if (form)
			submit_form(form, {validate: true});
		else
			this.close();
	},
	size: function() {
		this.element.scrollTop = 0;
	}
});
Dialog.stack = [];
Dialog.top = function() {
	return Dialog.stack.getLast();
};
Dialog.of = function(e) {
	return Dialog.stack.filter(function(d) { return d.body.contains(e); }).getLast();
};

function dialog_alert(title, message) {
	new Dialog({title: title, html: message, ok: {click: function() { Dialog.top().close(); }}});
}

function dialog_confirm(message, fn) {
	new Dialog({html: message, cancel: true, ok: {click: function() {
		Dialog.top().close();
		fn();
	}}});
}

function fade_alert(message, el) {
	var span = new Element('span', {'class': 'fade_alert', text: message});
	if (el)
		span.inject(el, 'after');
	else
		span.inject(document.body, 'top');
	(function() { span.fade('out').get('tween').chain(function() { span.destroy(); }); }).delay(2000);
}

function delrecform(record_name, view_def, key_value, el) {
	dialog_confirm('Delete this ' + record_name.toLowerCase() + '?', function() {
		XHR_post(context + '/db', 'db_cmd=delete&form=true&db_view_def=' + encodeURIComponent(view_def) + '&db_key_value=' + key_value, function(t) {
			run_response(t, el);
		});
	});
}

function delrectable(record_name, unlink, view_def, key_value, el, one_from) {
	dialog_confirm((unlink ? 'Unlink' : 'Delete') + ' this ' + record_name.toLowerCase() + '?', function() {
		XHR_post(context + '/db', 'db_cmd=delete&db_view_def=' + encodeURIComponent(view_def) + '&db_key_value=' + key_value + (one_from ? '&db_one_from=' + one_from : ''), function(t) {
			run_response(t, el);
			c_(el).replace();
		});
	});
}

// adds a row to a list of a relationship; a new one row is saved first
function go_add(el, one_view_def, many_view_def, record_name, in_dialog, owner) {
	var form = el.form;
	if (form && form.elements['db_cmd'] && form.elements['db_cmd'].value == 'insert') {
		form.elements['db_add_relationship'].value = many_view_def;
		submit_form(form, {validate: true});
		return;
	}
	var url = context + '/Views/' + one_view_def + (in_dialog ? '/component' : '') + '?db_relationship=' + many_view_def + '&db_mode=ADD_FORM';
	if (in_dialog)
		new Dialog({cancel: true, ok: {text: 'add'}, title: 'Add ' + record_name, url: url, owner: owner || c_(el), width: 'auto'});
	else
		c_(el).push(url, record_name);
}

function cb_set_all(form, class_name, checked) {
	$(form).getElements('input.' + class_name).set('checked', checked);
}

// shows the choices of the menu that hold the text of the input
function fill_choice(input, menu) {
	var text = input.value.toLowerCase();
	menu.getElements('li').each(function(li) {
		li.setStyle('display', li.get('text').toLowerCase().indexOf(text) == -1 ? 'none' : '');
	});
	menu.dropdown();
}

function cookie_set(name, value, persistent) {
	Cookie.write(name, value, {path: context || '/', duration: persistent ? 365 : false});
}

// one group of an accordion is open at a time: active (an index or a heading), else the first
function accordion_init(element, active) {
	var headings = (element || document).getElements('.panel-heading').filter(function(h) { return !h.retrieve('accordion'); });
	var groups = headings.map(function(h) { return h.store('accordion', true).getNext('.panel-collapse'); });
	var show = function(group) {
		groups.each(function(g) { g.setStyle('display', g == group ? '' : 'none'); });
	};
	headings.each(function(h, i) {
		h.addEvent('click', function(event) {
			event.stop();
			show(groups[i].getStyle('display') == 'none' ? groups[i] : null);
		});
	});
	var index = typeOf(active) == 'number' ? active : headings.map(function(h) { return h.get('text'); }).indexOf(active);
	show(groups[Math.max(index, 0)]);
}

// tabs over the tab-pane children of the element, which gets the Tabs as its tabs
var Tabs = new Class({
	initialize: function(element) {
		this.element = element;
		this.tabs = [];
		element.tabs = this;
		this.nav = new Element('ul', {'class': 'nav nav-tabs'}).inject(element, 'top');
		this.content = new Element('div', {'class': 'tab-content'}).inject(element);
		element.getChildren('.tab-pane').each(function(pane) { this.add(pane.get('data-label'), pane); }, this);
		if (this.tabs.length > 0)
			this.show(element.get('data-start-with-last') ? this.tabs.getLast() : this.tabs[0]);
	},
	add: function(label, panel) {
		var tab = {panel: panel.inject(this.content), li: new Element('li').inject(this.nav)};
		var a = new Element('a', {href: '#', text: label, events: {click: function(event) {
			event.stop();
			this.show(tab);
		}.bind(this)}}).inject(tab.li);
		if (this.element.get('data-show-close'))
			new Element('span', {'class': 'close', html: '&times;', events: {click: function(event) {
				event.stop();
				this.closeTab(tab);
			}.bind(this)}}).inject(a);
		this.tabs.push(tab);
		return tab;
	},
	addTab: function(label) {
		return this.add(label, new Element('div', {'class': 'tab-pane'}));
	},
	closeTab: function(tab) {
		tab = tab || this.current;
		tab.li.destroy();
		tab.panel.destroy();
		this.tabs.erase(tab);
		if (this.tabs.length > 0)
			this.show(this.tabs.getLast());
	},
	show: function(tab) {
		this.tabs.each(function(t) {
			t.li.removeClass('active');
			t.panel.removeClass('active');
		});
		tab.li.addClass('active');
		tab.panel.addClass('active');
		this.current = tab;
	}
});

// selects that set the filter of a view: [[id, filter expression], ...]
var QuickFilters = new Class({
	initialize: function(filters, view_def) {
		filters.each(function(filter) {
			$(filter[0]).addEvent('change', function() {
				var f = filters.map(function(g) { return g[1] + "='" + $(g[0]).get('value') + "'"; }).join(' AND ');
				XHR_post(context + '/ViewStates/' + view_def, 'filter=' + encodeURIComponent(f), function() { c_($(filter[0])).replace(); });
			});
		});
	}
});

// the choice of a file column of a form: a new text file, an upload or a file of the server
var FileColumnSelect = new Class({
	initialize: function(select, view_def, column, options) {
		this.select = select;
		this.view_def = view_def;
		this.column = column;
		this.options = options || {};
		this.div = new Element('div').inject(select, 'after');
	},
	change: function() {
		var div = this.div.empty(), column = this.column, options = this.options;
		var action = this.select.get('value');
		if (action == 'create a new file') {
			new Element('input', {type: 'hidden', name: column, value: ''}).inject(div);
			new Element('textarea', {name: 'db_' + column + '_text', id: 'db_' + column + '_text', rows: 10, cols: 60}).inject(div);
		}
		else if (action == 'upload a file')
			new Element('input', {type: 'file', name: column}).inject(div);
		else {
			var url = context + '/db?cmd=list_files&db_view_def=' + this.view_def + '&column=' + column;
			if (options.dir_column)
				url += '&' + (options.dir_column == 'id' ? 'db_key_value' : options.dir_column) + '=' + options.dir;
			XHR_get(url, function(t) {
				var select = new Element('select', {name: column}).inject(div);
				t.split('/').each(function(name) { if (name) new Element('option', {text: name, value: name}).inject(select); });
			});
		}
		if (options.in_dialog && Dialog.top())
			Dialog.top().size();
	}
});

// text areas, found by id or by name, are edited as HTML and code as text: give them room
function text_area(id) {
	return $(id) || $$('textarea[name="' + id + '"]').getLast();
}

function rich_text(id) {
	text_area(id).setStyles({width: '100%', 'min-height': '200px'});
}

function code_mirror(id) {
	text_area(id).setStyles({'font-family': 'monospace', 'min-height': '300px'});
}

function set_theme(theme) {
	$$('link[href*="/themes/"]').set('href', context + '/themes/' + theme + '/' + theme + '.css');
	Cookie.write('theme', theme, {path: context || '/', duration: 365});
	$$('li[id^=theme_]').removeClass('disabled');
	$('theme_' + theme).addClass('disabled');
}

// the toggles of the bootstrap menus, and text areas that grow with their text
document.addEvent('click:relay([data-toggle=dropdown])', function(event, toggle) {
	event.preventDefault();
	toggle.getNext('ul').dropdown();
});
document.addEvent('keyup:relay(textarea.expanding)', function(event, textarea) {
	textarea.setStyle('height', 'auto').setStyle('height', textarea.scrollHeight + 'px');
});
