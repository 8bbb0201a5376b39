/*
 * Injected by MixerTransport into the mixer's own page once it has loaded. It opens the mixer's
 * WebSocket on the page's own origin, keeps every value and name the mixer tells it (SETD^path^value,
 * SETS^path^text) and defines window.midwayMixer, the only surface the app calls. Every call is
 * held to the grant that AccessClient hands over before it: app AUX n is the mixer's 0-based AUX
 * n - 1, inputs are i.N. (0-based), AUX masters a.N.mix and the main master m.mix.
 */
(function () {
    if (window.midwayMixer) return;
    var values = {}, names = {}, socket = null, open = false, signedIn = false, password = null, grant = {}, message = 'Connecting to mixer…';
    // Processing aliases of showAdvancedChannel, as paths under an input, and the feature that gates each.
    var processing = {pan: 'pan', eqLow: 'eq.b1.gain', eqLowMid: 'eq.b2.gain', eqHighMid: 'eq.b3.gain', eqHigh: 'eq.b4.gain', eqLowFreq: 'eq.b1.freq', eqHighFreq: 'eq.b4.freq', hpf: 'hpf.freq', compressor: 'dyn.threshold', compressorRatio: 'dyn.ratio', gate: 'gate.thresh', fx: 'fx.0.value', solo: 'solo'};
    var gates = {pan: 'pan', hpf: 'hpf', solo: 'solo', gate: 'gate', fx: 'fx', compressor: 'compressor', compressorRatio: 'compressor'};

    function connect() {
        socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/socket');
        socket.onopen = function () { open = true; if (password !== null) socket.send('AUTH^' + password); };
        socket.onmessage = function (event) { String(event.data).split('\n').forEach(hear); };
        socket.onclose = function () { open = false; signedIn = false; message = 'Mixer connection lost. Reconnecting…'; setTimeout(connect, 2000); };
    }
    function hear(line) {
        var parts = line.split('^');
        if (parts[0] === 'SETD') values[parts[1]] = Number(parts[2]);
        else if (parts[0] === 'SETS') names[parts[1]] = parts.slice(2).join('^');
        else if (parts[0] === 'AUTH') { signedIn = parts[1] === 'OK'; if (!signedIn) message = parts[2] || 'The mixer refused the shared password.'; }
    }
    function send(path, value) { values[path] = value; socket.send('SETD^' + path + '^' + value); }
    function connected() { return open && signedIn; }
    function feature(key) { return !!(grant.feature_access && grant.feature_access[key] === true); }
    function listed(list, value) { return Array.isArray(list) && list.indexOf(value) >= 0; }
    // The numbers N of the named paths prefix.N.name (inputs i, view groups g), in order.
    function numbered(prefix) {
        var found = [], pattern = new RegExp('^' + prefix + '\\.(\\d+)\\.name$');
        Object.keys(names).forEach(function (path) { var match = pattern.exec(path); if (match) found.push(Number(match[1])); });
        return found.sort(function (a, b) { return a - b; });
    }
    function inputs() { return numbered('i'); }
    function visible(n) { return grant.all_channels === true || listed(grant.allowed_channels, 'i.' + n + '.'); }
    function members(group) { return String(names['g.' + group + '.members'] || '').split(',').filter(function (m) { return m !== ''; }).map(Number); }
    function level(value) { return (value * 66 - 60).toFixed(1) + ' dB'; }
    function channel(key, name, muteKey) {
        var value = values[key] || 0, result = {id: key, key: key, name: name, value: value, levelText: level(value), muted: muteKey !== null && values[muteKey] === 1, canWrite: true};
        if (muteKey !== null && feature('mute')) result.muteKey = muteKey;
        return result;
    }
    function inputName(n) { return names['i.' + n + '.name'] || 'Input ' + (n + 1); }
    function auxName(id) { return names['a.' + (id - 1) + '.name'] || 'AUX ' + id; }
    // The channels a scope shows, or a reason why it shows none.
    function scope(page, aux, group) {
        var shown = inputs().filter(visible), channels = [], bus = aux - 1;
        if (group >= 0) shown = shown.filter(function (n) { return members(group).indexOf(n) >= 0; });
        if (page === 0 || page === 1) {
            if (!listed(grant.allowed_aux, aux)) return {channels: [], message: 'AUX ' + aux + ' is not assigned to your account.'};
            if (page === 1 && !feature('moreme')) return {channels: [], message: 'MoreMe is not assigned to your account.'};
            shown.forEach(function (n) { channels.push(channel('i.' + n + '.aux.' + bus + '.value', inputName(n), 'i.' + n + '.aux.' + bus + '.mute')); });
            if (page === 0) channels.push(channel('a.' + bus + '.mix', auxName(aux), 'a.' + bus + '.mute'));
        } else if (page === 2) {
            if (grant.allow_house !== true) return {channels: [], message: 'The House mix is not assigned to your account.'};
            shown.forEach(function (n) { channels.push(channel('i.' + n + '.mix', inputName(n), 'i.' + n + '.mute')); });
        } else if (page === 3) {
            if (grant.allow_main !== true) return {channels: [], message: 'The Main mix is not assigned to your account.'};
            channels.push(channel('m.mix', 'Main Master', 'm.mute'));
        }
        return {channels: channels, message: channels.length ? '' : 'No channels are assigned to you in this view.'};
    }
    function inputKey(prefix) { var match = /^i\.(\d+)\.$/.exec(String(prefix)); return match && visible(Number(match[1])) ? prefix : null; }

    window.midwayMixer = {
        setAccess: function (next) { grant = next || {}; },
        authenticate: function (secret) {
            if (secret === password) return;
            password = secret; signedIn = false; message = 'Signing in to the mixer…';
            if (open) socket.send('AUTH^' + secret);
        },
        snapshot: function (page, aux, group) {
            var buses = [], groups = [];
            for (var id = 1; id <= 10; id++) buses.push({id: id, name: auxName(id), blocked: !listed(grant.allowed_aux, id)});
            numbered('g').forEach(function (k) { groups.push({id: k, name: names['g.' + k + '.name']}); });
            var result = {connected: connected(), scope: page + ':' + aux + ':' + group, channels: [], buses: buses, groups: groups, message: message};
            if (!result.connected) return result;
            var shown = scope(page, aux, group); result.channels = shown.channels; result.message = shown.message;
            return result;
        },
        write: function (request) {
            if (!connected()) return {ok: false, error: 'The mixer is not connected.'};
            var value = Number(request.value), target = null;
            scope(request.page, request.aux, request.group).channels.forEach(function (c) { if (c.key === request.key) target = c; });
            if (!target || !target.canWrite || !(value >= 0 && value <= 1)) return {ok: false, error: 'This control is not assigned to your account.'};
            if (request.mute) { if (!target.muteKey) return {ok: false, error: 'Mute is not assigned to your account.'}; send(target.muteKey, value >= 0.5 ? 1 : 0); }
            else send(target.key, value);
            return {ok: true};
        },
        catalog: function () {
            if (!connected()) return {error: 'Connect to the mixer before syncing names.'};
            var channels = inputs().map(function (n) { return {key: 'i.' + n + '.', name: inputName(n)}; }), buses = [], groups = [];
            for (var id = 1; id <= 10; id++) buses.push({id: id, name: auxName(id)});
            numbered('g').forEach(function (k) { groups.push({id: k, name: names['g.' + k + '.name'], members: members(k).map(function (n) { return 'i.' + n + '.'; })}); });
            return {channels: channels, buses: buses, groups: groups, scanned_at: new Date().toISOString()};
        },
        advancedRead: function (prefix) {
            var result = {}, key = inputKey(prefix);
            if (!connected() || key === null) return {values: result};
            Object.keys(processing).forEach(function (alias) { var path = key + processing[alias]; result[alias] = path in values ? values[path] : null; });
            return {values: result};
        },
        advancedWrite: function (request) {
            var key = inputKey(request.inputKey), path = processing[request.alias], value = Number(request.value);
            if (!connected()) return {ok: false, error: 'The mixer is not connected.'};
            if (key === null || !path || !feature(gates[request.alias] || 'eq')) return {ok: false, error: 'This control is not assigned to your account.'};
            if (!(key + path in values)) return {ok: false, error: 'The mixer does not report this control.'};
            if (!(value >= 0 && value <= 1)) return {ok: false, error: 'Value out of range.'};
            send(key + path, value);
            return {ok: true};
        }
    };
    connect();
})();
