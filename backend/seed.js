// Seeds the local Parse backend from seed.json over REST with the master key.
// Each class in the file is created if missing, emptied, then filled, so seeding twice gives the same rows.
const fs = require('fs');
const path = require('path');

const env = process.env;
const base = env.PARSE_URL || 'http://127.0.0.1:1337/parse/bbcenglish';
const mount = new URL(base).pathname;
const headers = {
  'X-Parse-Application-Id': env.PARSE_APP_ID || 'YOUR_PARSE_APP_ID',
  'X-Parse-Master-Key': env.PARSE_MASTER_KEY || 'local-master-key',
  'Content-Type': 'application/json',
};
const seed = JSON.parse(fs.readFileSync(env.SEED_FILE || path.join(__dirname, 'seed.json'), 'utf8'));
// Public read, writes with the master key only.
const CLP = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };

// Answers { status, json }; a GET of a class that does not exist (code 103) is not an error.
async function call(method, url, body) {
  const res = await fetch(base + url, { method, headers, body: body === undefined ? undefined : JSON.stringify(body) });
  const json = await res.json().catch(() => ({}));
  if (!res.ok && !(method === 'GET' && json.code === 103)) throw new Error(`${method} ${url}: ${res.status} ${JSON.stringify(json)}`);
  return { status: res.status, json };
}

async function batch(requests) {
  for (let i = 0; i < requests.length; i += 50) {
    const { json } = await call('POST', '/batch', { requests: requests.slice(i, i + 50) });
    const failed = json.filter((r) => r.error);
    if (failed.length) throw new Error('batch: ' + JSON.stringify(failed[0].error));
  }
}

function fieldsOf(rows) {
  const fields = {};
  for (const row of rows) {
    for (const [key, value] of Object.entries(row)) {
      fields[key] = { type: value && value.__type === 'Date' ? 'Date' : typeof value === 'number' ? 'Number' : 'String' };
    }
  }
  return fields;
}

async function seedClass(name, rows) {
  const schema = await call('GET', `/schemas/${name}`);
  if (schema.json.code === 103) {
    await call('POST', `/schemas/${name}`, { className: name, fields: fieldsOf(rows), classLevelPermissions: CLP });
  } else {
    const missing = Object.fromEntries(Object.entries(fieldsOf(rows)).filter(([k]) => !schema.json.fields[k]));
    await call('PUT', `/schemas/${name}`, { className: name, fields: missing, classLevelPermissions: CLP });
  }
  const old = await call('GET', `/classes/${name}?limit=10000&keys=objectId`);
  await batch(old.json.results.map((r) => ({ method: 'DELETE', path: `${mount}/classes/${name}/${r.objectId}` })));
  await batch(rows.map((row) => ({ method: 'POST', path: `${mount}/classes/${name}`, body: row })));
  // With a where clause: PostgreSQL answers an unconstrained count with an estimate.
  const where = encodeURIComponent(JSON.stringify({ objectId: { $exists: true } }));
  const count = await call('GET', `/classes/${name}?count=1&limit=0&where=${where}`);
  if (count.json.count !== rows.length) throw new Error(`${name}: expected ${rows.length} rows, found ${count.json.count}`);
  console.log(`seeded ${name}: ${rows.length} rows`);
}

(async () => {
  for (const [name, rows] of Object.entries(seed)) await seedClass(name, rows);
})().catch((err) => {
  console.error('seeding failed:', err.message);
  process.exit(1);
});
