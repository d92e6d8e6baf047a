/*
 * Single upload widget of the PLUpload framework, started by the PLUpload component's template
 * with its configuration. PLAction reads the raw body and takes name, chunk and chunks from the
 * query, so multipart is off. Without autoUpload the upload starts when the form is submitted.
 */
function plUploadSingle(config, swfUrl, xapUrl) {
	var box = document.getElementById(config.identifier);
	var form = box.closest('form');
	var reload = box.querySelector('.pl-reload');
	var submitting = false;
	function add(tag, className, text) {
		var element = document.createElement(tag);
		element.className = className;
		element.textContent = text;
		box.appendChild(element);
		return element;
	}
	function field(prefix) {
		return form.querySelector('input[name="' + prefix + config.identifier + '"]');
	}
	function fill(path, name) {
		field('pl-filepath-').value = path;
		field('pl-filename-').value = name;
		field('pl-fileext-').value = name.indexOf('.') < 0 ? '' : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}
	var browse = add('a', 'pl-browse', 'Sfoglia');
	var status = add('span', 'pl-status', '');
	var remove = add('a', 'pl-remove', config.eliminaLabel);
	var preview = add('img', 'pl-preview', '');
	remove.style.display = preview.style.display = 'none';

	var uploader = new plupload.Uploader({
		browse_button: browse,
		container: box,
		url: config.url,
		runtimes: config.runtimes,
		multipart: false,
		chunk_size: config.chunkSize,
		multi_selection: config.multi_selection,
		filters: { max_file_size: config.maxFileSize, mime_types: [{ title: 'File', extensions: config.fileFilters }] },
		flash_swf_url: swfUrl,
		silverlight_xap_url: xapUrl,
		init: {
			FilesAdded: function (up, files) {
				if (up.files.length > 1 && !config.multi_selection) {
					alert(config.oneFileLabel);
					up.splice(1, up.files.length - 1);
				}
				status.textContent = up.files.length ? up.files[0].name : '';
				if (config.autoUpload) {
					up.start();
				}
			},
			FileUploaded: function (up, file, result) {
				var answer = JSON.parse(result.response);
				fill(answer.filepath, answer.filename);
				config.uploadDone = true;
				config.count++;
				status.textContent = config.completedLabel;
				remove.style.display = '';
				if (config.loadPreview) {
					preview.src = config.loadPreviewURL + '&file-path=' + encodeURIComponent(answer.filepath)
						+ '&file-ext=' + encodeURIComponent(field('pl-fileext-').value);
					preview.style.display = '';
				}
			},
			UploadComplete: function () {
				if (config.uploadDone && (config.autosubmit || submitting)) {
					reload.click();
				}
			},
			Error: function (up, error) {
				status.textContent = error.message;
			}
		}
	});
	uploader.init();

	remove.addEventListener('click', function () {
		uploader.splice();
		fill('', '');
		config.uploadDone = false;
		config.count = 0;
		status.textContent = '';
		remove.style.display = preview.style.display = 'none';
	});

	form.addEventListener('submit', function (event) {
		if (config.uploadDone) {
			return;
		}
		event.preventDefault();
		if (uploader.files.length) {
			submitting = true;
			uploader.start();
		} else if (config.required) {
			alert(config.requiredLabel);
		} else {
			form.submit();
		}
	});
}
