// Local Parse backend for development and tests: parse-server on PostgreSQL.
// Settings come from the environment (backend.sh sets them); the defaults match the app.
const path = require('path');

const env = process.env;
const host = env.PARSE_HOST || '127.0.0.1';
const port = Number(env.PARSE_PORT || 1337);
const mount = env.PARSE_MOUNT || '/parse/bbcenglish';
const runDir = env.RUN_DIR || path.join(__dirname, '..', '.run');
// Read when parse-server is loaded; without it a ./logs folder appears in the working directory.
env.PARSE_SERVER_LOGS_FOLDER = env.PARSE_SERVER_LOGS_FOLDER || path.join(runDir, 'logs', 'parse');

const express = require('express');
const { ParseServer } = require('parse-server');

async function main() {
  const server = new ParseServer({
    databaseURI: env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/parse',
    appId: env.PARSE_APP_ID || 'YOUR_PARSE_APP_ID',
    clientKey: env.PARSE_CLIENT_KEY || 'YOUR_PARSE_CLIENT_KEY',
    masterKey: env.PARSE_MASTER_KEY || 'local-master-key',
    serverURL: `http://${host}:${port}${mount}`,
    logsFolder: env.PARSE_SERVER_LOGS_FOLDER,
    allowClientClassCreation: false,
  });
  await server.start();
  const app = express();
  app.use(mount, server.app);
  app.listen(port, host, () => console.log(`parse-server listening on http://${host}:${port}${mount}`));
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
